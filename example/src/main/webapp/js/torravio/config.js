include("torravio.entorno");
include("app.main");
