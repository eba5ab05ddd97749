app.base = function (value) { return value * 2; };
