include("app.base");
app.util = function (value) { return app.base(value) + 1; };
