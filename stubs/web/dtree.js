/*
 * Stand-in for the dTree JavaScript tree library, which no registry serves: the members
 * the demo's pages call. new dTree(name), config.inOrder / config.folderLinks,
 * add(id, pid, name, url, title, target, icon), document.write(tree), openAll().
 * Folders open and close on a click.
 */
function dTree(objName) {
	this.obj = objName;
	this.config = { inOrder: false, folderLinks: true };
	this.nodes = [];
}

dTree.prototype.add = function (id, pid, name, url, title, target, icon) {
	this.nodes.push({ id: id, pid: pid, name: name, url: url, title: title, target: target, icon: icon });
};

dTree.esc = function (s) {
	return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
		.replace(/"/g, '&quot;').replace(/'/g, '&#39;');
};

dTree.prototype.children = function (pid) {
	var list = [];
	for (var i = 0; i < this.nodes.length; i++) {
		if (this.nodes[i].pid === pid) list.push(this.nodes[i]);
	}
	return list;
};

dTree.prototype.toString = function () {
	return '<div class="dtree">' + this.html(-1) + '</div>';
};

dTree.prototype.html = function (pid) {
	var s = '', nodes = this.children(pid), e = dTree.esc;
	for (var i = 0; i < nodes.length; i++) {
		var n = nodes[i], kids = this.children(n.id).length > 0, label = e(n.name);
		if (n.icon) label = '<img src="' + e(n.icon) + '" alt=""> ' + label;
		if (n.url && (!kids || this.config.folderLinks)) {
			label = '<a class="node" href="' + e(n.url) + '"' + (n.title ? ' title="' + e(n.title) + '"' : '')
				+ (n.target ? ' target="' + e(n.target) + '"' : '') + '>' + label + '</a>';
		} else if (kids) {
			label = '<a class="folder" href="#" onclick="var d=document.getElementById(\'' + e(this.obj) + 'd' + n.id
				+ '\');d.style.display=d.style.display==\'none\'?\'\':\'none\';return false;">' + label + '</a>';
		}
		s += '<div class="dTreeNode">' + label + '</div>';
		if (kids) {
			s += '<div class="clip" id="' + e(this.obj) + 'd' + n.id + '" style="display:none">' + this.html(n.id) + '</div>';
		}
	}
	return s;
};

dTree.prototype.openAll = function () {
	for (var i = 0; i < this.nodes.length; i++) {
		var d = document.getElementById(this.obj + 'd' + this.nodes[i].id);
		if (d) d.style.display = '';
	}
};
