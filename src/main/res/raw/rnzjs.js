// Served by BrowserFragment in place of the site's application script.
(function () {
  "use strict";
})();
