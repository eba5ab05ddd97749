app.view = "desktop";
