exports.hello = function () { return "alpha"; };
