window._ = {};
