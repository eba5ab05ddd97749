var app = {};
    include("app.util");
include("app.view");
include("app.extra");
include("app.missing");
