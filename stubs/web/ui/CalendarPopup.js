/*
 * Stand-in for the CalendarPopup JavaScript library, which no registry serves: the members
 * the demo's pages call. new CalendarPopup(), showYearNavigation(), and
 * select(field, anchorName, format): a month's days shown below the anchor; the day chosen
 * is written into the field in the format (yyyy, yy, MMM, MM, M, dd, d as in Java).
 */
function CalendarPopup() {
	this.yearNavigation = false;
}

CalendarPopup.MONTHS = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];

CalendarPopup.prototype.showYearNavigation = function () {
	this.yearNavigation = true;
};

CalendarPopup.prototype.select = function (field, anchorName, format) {
	this.field = field;
	this.format = format;
	var today = new Date();
	this.month = new Date(today.getFullYear(), today.getMonth(), 1);
	if (!this.div) {
		this.div = document.createElement('div');
		this.div.style.cssText = 'position:absolute;background:#fff;border:1px solid #666;padding:4px;font:10pt sans-serif';
		document.body.appendChild(this.div);
	}
	var anchor = document.getElementById(anchorName) || document.getElementsByName(anchorName)[0];
	var r = anchor.getBoundingClientRect();
	this.div.style.left = (r.left + window.pageXOffset) + 'px';
	this.div.style.top = (r.bottom + window.pageYOffset) + 'px';
	this.div.style.display = '';
	this.show();
};

CalendarPopup.prototype.show = function () {
	var self = this, m = this.month, html = '<div>';
	if (this.yearNavigation) html += '<a href="#" data-step="-12">&lt;&lt;</a> ';
	html += '<a href="#" data-step="-1">&lt;</a> <b>' + CalendarPopup.MONTHS[m.getMonth()] + ' ' + m.getFullYear()
		+ '</b> <a href="#" data-step="1">&gt;</a>';
	if (this.yearNavigation) html += ' <a href="#" data-step="12">&gt;&gt;</a>';
	html += '</div><table><tr><th>Su</th><th>Mo</th><th>Tu</th><th>We</th><th>Th</th><th>Fr</th><th>Sa</th></tr><tr>';
	var days = new Date(m.getFullYear(), m.getMonth() + 1, 0).getDate();
	for (var i = 0; i < m.getDay(); i++) html += '<td></td>';
	for (var d = 1; d <= days; d++) {
		if ((m.getDay() + d - 1) % 7 === 0 && d > 1) html += '</tr><tr>';
		html += '<td><a href="#" data-day="' + d + '">' + d + '</a></td>';
	}
	this.div.innerHTML = html + '</tr></table>';
	var links = this.div.getElementsByTagName('a');
	for (var j = 0; j < links.length; j++) {
		links[j].onclick = function () {
			var step = this.getAttribute('data-step');
			if (step) {
				self.month = new Date(m.getFullYear(), m.getMonth() + Number(step), 1);
				self.show();
			} else {
				self.field.value = self.formatDate(new Date(m.getFullYear(), m.getMonth(), Number(this.getAttribute('data-day'))));
				self.div.style.display = 'none';
			}
			return false;
		};
	}
};

CalendarPopup.prototype.formatDate = function (date, format) {
	function two(n) { return (n < 10 ? '0' : '') + n; }
	return (format || this.format).replace(/yyyy|yy|MMM|MM|M|dd|d/g, function (t) {
		switch (t) {
			case 'yyyy': return String(date.getFullYear());
			case 'yy': return two(date.getFullYear() % 100);
			case 'MMM': return CalendarPopup.MONTHS[date.getMonth()];
			case 'MM': return two(date.getMonth() + 1);
			case 'M': return String(date.getMonth() + 1);
			case 'dd': return two(date.getDate());
			default: return String(date.getDate());
		}
	});
};
