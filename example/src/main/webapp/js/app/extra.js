app.extra = true;
