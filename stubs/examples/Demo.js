function area(w, h) {
	var a = w * h;
	return a;
}
function report(name) {
	var total = area(2, 3);
	doc.Title = name + ": " + total;
	doc.insertText("line", 2);
	return doc.Title + " / " + doc.Paragraphs.length + " / " + doc.Text.String + " / " + doc[0].String;
}
