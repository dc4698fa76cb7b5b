matrixMobile.define('matrixMobile/plugin_list', function(require, exports, module) {
module.exports = 
// TOP OF MODULE
[];
// BOTTOM OF MODULE
module.exports.metadata = 
// TOP OF METADATA
{};
// BOTTOM OF METADATA
});
