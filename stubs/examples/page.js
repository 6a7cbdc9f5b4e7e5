// An example page for the stand-in of the native browser (valnotia.ne.Browser).
document.bgColor = "navy";
document.fgColor = "white";
document.write("<h1>" + document.title + "</h1>");
document.writeln(" on " + navigator.appName);
alert("hi from " + document.location);
var sel = document.forms["f"].sel;
sel.options[1] = new Option("Two", "2", false, true);
var img = new Image(10, 20);
var app = document.myApplet;
[document.forms[0] === document.forms.f, sel.length, img.width + "x" + img.height,
  img.constructor === new Image(1, 1).constructor,
  app.twice(21), app.apply({ applyAsInt: function (n) { return n * n; } }, 7),
  Packages.java.lang.Math.max(2, 3),
  Object.prototype.toString.call(navigator.mimeTypes[0].enabledPlugin)].join(" ");
