window.jQuery = function () {};
