/*
 * Checks ParameterUI's static parsing of parameter type strings and its filter that hides internal
 * parameters from the count.
 */
package com.alvator.ers2.client;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParameterUITest {

  @Test
  public void splitsChoicesAtUnescapedCommas() {
    // Surrounding blanks are ignored, and an escaped comma stays inside one choice without its
    // backslash.
    assertArrayEquals(new String[] {"North", "South", "East, West"},
        ParameterUI.getChoices(" choice(North,South,East\\, West) "));
  }

  @Test
  public void stripsDateWrapper() {
    assertEquals("yyyy-MM-dd", ParameterUI.getFormat("date(yyyy-MM-dd)"));
  }

  @Test
  public void ignoresDataSourceParameters() {
    // A name with the data-source prefix or the DATA type is ignored; only "region" counts, so
    // getParamCount gives 1.
    Parameter[] params = {new Parameter("region", "string", ""),
        new Parameter("elixir.report.ds.Sales", "string", ""), new Parameter("rows", "DATA", "")};
    assertFalse(ParameterUI.ignoreParam(params[0]));
    assertTrue(ParameterUI.ignoreParam(params[1]));
    assertTrue(ParameterUI.ignoreParam(params[2]));
    assertEquals(1, ParameterUI.getParamCount(params));
  }
}
