app.view = "mobile";
