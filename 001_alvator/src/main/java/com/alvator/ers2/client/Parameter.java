/*
 * Immutable description of one parameter: its name, a type string and a default value as text.
 * EMPTY_ARRAY is a shared zero-length array for callers with no parameters.
 */
package com.alvator.ers2.client;

public class Parameter {

  public static final Parameter[] EMPTY_ARRAY = new Parameter[0];

  public Parameter(String name, String type, String defaultValue) {
    m_Name = name;
    m_Type = type;
    m_DefaultValue = defaultValue;
  }

  public String getName() {
    return m_Name;
  }

  public String getType() {
    return m_Type;
  }

  public String getDefaultValue() {
    return m_DefaultValue;
  }

  private String m_Name;
  private String m_Type;
  private String m_DefaultValue;
}
