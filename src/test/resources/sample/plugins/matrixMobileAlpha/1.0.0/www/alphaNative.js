exports.native = function () { return "native"; };
