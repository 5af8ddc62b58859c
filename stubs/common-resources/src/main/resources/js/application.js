jQuery(function () { console.log('application'); });
