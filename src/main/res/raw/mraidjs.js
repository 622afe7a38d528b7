/*
 * MRAID 2.0 bridge injected by MraidView ahead of the creative.
 * The creative calls the public mraid.* API. MraidView pushes the container's state in through the
 * mraid._set* functions and mraid._fireEvent, and the bridge calls back through mraid://command?key=value
 * URLs loaded in hidden iframes, which MraidView's WebViewClient catches.
 */
(function () {
	if (window.mraid && window.mraid._bridge) {
		return;
	}

	var mraid = window.mraid = { _bridge: true };
	var EVENTS = ["ready", "error", "stateChange", "viewableChange", "sizeChange"];
	var listeners = {};
	var features = {};
	var debug = false;

	var state = "loading";
	var placementType = "inline";
	var viewable = false;
	var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
	var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
	var maxSize = { width: 0, height: 0 };
	var screenSize = { width: 0, height: 0 };
	var expandProperties = { width: 0, height: 0, useCustomClose: false, isModal: true };
	var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };
	var resizeProperties = { width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: "top-right", allowOffscreen: true };
	var resizePropertiesSet = false;

	function copy(o) {
		var c = {};
		for (var k in o) {
			if (o.hasOwnProperty(k)) {
				c[k] = o[k];
			}
		}
		return c;
	}

	function fireError(message, action) {
		mraid._fireEvent("error", message, action);
	}

	// ---- calls to the container ----

	mraid._call = function (command, params) {
		var query = [];
		if (params) {
			for (var k in params) {
				if (params.hasOwnProperty(k) && params[k] !== undefined && params[k] !== null) {
					query.push(encodeURIComponent(k) + "=" + encodeURIComponent(String(params[k])));
				}
			}
		}
		var url = "mraid://" + command + (query.length ? "?" + query.join("&") : "");
		if (debug) {
			console.log("mraid call " + url);
		}
		// One iframe per call, so calls made in a row are all seen; the frame goes once it has asked.
		var frame = document.createElement("iframe");
		frame.style.display = "none";
		frame.src = url;
		var parent = document.body || document.documentElement;
		parent.appendChild(frame);
		setTimeout(function () {
			if (frame.parentNode) {
				frame.parentNode.removeChild(frame);
			}
		}, 0);
	};

	mraid.log = function (message) {
		mraid._call("log", { message: message });
	};

	mraid.elog = function (message) {
		mraid._call("elog", { message: message });
	};

	// ---- events ----

	mraid.addEventListener = function (event, listener) {
		if (EVENTS.indexOf(event) < 0 || typeof listener !== "function") {
			fireError("unknown event or listener not a function: " + event, "addEventListener");
			return;
		}
		var list = listeners[event] || (listeners[event] = []);
		if (list.indexOf(listener) < 0) {
			list.push(listener);
		}
	};

	mraid.removeEventListener = function (event, listener) {
		var list = listeners[event];
		if (!list) {
			fireError("no listeners for event: " + event, "removeEventListener");
			return;
		}
		if (listener === undefined) {
			delete listeners[event];
			return;
		}
		var i = list.indexOf(listener);
		if (i >= 0) {
			list.splice(i, 1);
		}
	};

	mraid._fireEvent = function (event) {
		var args = Array.prototype.slice.call(arguments, 1);
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			try {
				list[i].apply(window, args);
			} catch (e) {
				mraid.elog("listener for " + event + " threw " + e);
			}
		}
	};

	// ---- state the creative reads ----

	mraid.getVersion = function () { return "2.0"; };
	mraid.getState = function () { return state; };
	mraid.getPlacementType = function () { return placementType; };
	mraid.isViewable = function () { return viewable; };
	mraid.supports = function (feature) { return features[feature] === true; };
	mraid.getCurrentPosition = function () { return copy(currentPosition); };
	mraid.getDefaultPosition = function () { return copy(defaultPosition); };
	mraid.getMaxSize = function () { return copy(maxSize); };
	mraid.getScreenSize = function () { return copy(screenSize); };

	// ---- properties ----

	mraid.getExpandProperties = function () { return copy(expandProperties); };

	mraid.setExpandProperties = function (properties) {
		if (!properties) {
			return;
		}
		if (typeof properties.width === "number") {
			expandProperties.width = properties.width;
		}
		if (typeof properties.height === "number") {
			expandProperties.height = properties.height;
		}
		if (typeof properties.useCustomClose === "boolean") {
			expandProperties.useCustomClose = properties.useCustomClose;
		}
		mraid._call("expandProperties", {
			width: Math.round(expandProperties.width),
			height: Math.round(expandProperties.height),
			useCustomClose: expandProperties.useCustomClose
		});
	};

	mraid.useCustomClose = function (useCustomClose) {
		mraid.setExpandProperties({ useCustomClose: !!useCustomClose });
	};

	mraid.getOrientationProperties = function () { return copy(orientationProperties); };

	mraid.setOrientationProperties = function (properties) {
		if (!properties) {
			return;
		}
		if (typeof properties.allowOrientationChange === "boolean") {
			orientationProperties.allowOrientationChange = properties.allowOrientationChange;
		}
		if (["portrait", "landscape", "none"].indexOf(properties.forceOrientation) >= 0) {
			orientationProperties.forceOrientation = properties.forceOrientation;
		}
		mraid._call("orientationProperties", {
			allowOrientationChange: orientationProperties.allowOrientationChange,
			forceOrientation: orientationProperties.forceOrientation
		});
	};

	mraid.getResizeProperties = function () { return copy(resizeProperties); };

	mraid.setResizeProperties = function (properties) {
		if (!properties || typeof properties.width !== "number" || typeof properties.height !== "number" ||
				typeof properties.offsetX !== "number" || typeof properties.offsetY !== "number") {
			fireError("width, height, offsetX and offsetY are required", "setResizeProperties");
			return;
		}
		if (properties.width < 50 || properties.height < 50) {
			fireError("a resized ad must be at least 50x50", "setResizeProperties");
			return;
		}
		resizeProperties.width = properties.width;
		resizeProperties.height = properties.height;
		resizeProperties.offsetX = properties.offsetX;
		resizeProperties.offsetY = properties.offsetY;
		if (typeof properties.customClosePosition === "string") {
			resizeProperties.customClosePosition = properties.customClosePosition;
		}
		if (typeof properties.allowOffscreen === "boolean") {
			resizeProperties.allowOffscreen = properties.allowOffscreen;
		}
		resizePropertiesSet = true;
		mraid._call("resizeProperties", {
			width: Math.round(resizeProperties.width),
			height: Math.round(resizeProperties.height),
			offsetX: Math.round(resizeProperties.offsetX),
			offsetY: Math.round(resizeProperties.offsetY),
			customClosePosition: resizeProperties.customClosePosition,
			allowOffscreen: resizeProperties.allowOffscreen
		});
	};

	// ---- actions ----

	mraid.open = function (url) {
		if (!url) {
			fireError("url is required", "open");
			return;
		}
		mraid._call("open", { url: url });
	};

	mraid.close = function () {
		mraid._call("close");
	};

	mraid.expand = function (url) {
		if (placementType === "interstitial") {
			return;
		}
		mraid._call("expand", url ? { url: url } : {});
	};

	mraid.resize = function () {
		if (!resizePropertiesSet) {
			fireError("setResizeProperties must be called before resize", "resize");
			return;
		}
		mraid._call("resize");
	};

	mraid.playVideo = function (url) {
		mraid.open(url);
	};

	mraid.storePicture = function () {
		fireError("storePicture is not supported", "storePicture");
	};

	mraid.createCalendarEvent = function () {
		fireError("createCalendarEvent is not supported", "createCalendarEvent");
	};

	// ---- pushed in by MraidView ----

	mraid._setDebug = function (on) { debug = !!on; };
	mraid._setState = function (newState) { state = newState; };
	mraid._setPlacementType = function (type) { placementType = type; };
	mraid._setIsViewable = function (isViewable) { viewable = !!isViewable; };

	mraid._setExpandSize = function (width, height) {
		expandProperties.width = width;
		expandProperties.height = height;
	};

	mraid._setExpandPropertyUseCustomClose = function (useCustomClose) {
		expandProperties.useCustomClose = !!useCustomClose;
	};

	mraid._setOrientationPropertyAllowOrientationChange = function (allow) {
		orientationProperties.allowOrientationChange = !!allow;
	};

	mraid._setOrientationPropertyForceOrientation = function (orientation) {
		orientationProperties.forceOrientation = orientation;
	};

	mraid._setResizePosition = function (x, y, width, height) {
		resizeProperties.offsetX = x;
		resizeProperties.offsetY = y;
		resizeProperties.width = width;
		resizeProperties.height = height;
	};

	mraid._setResizePropertyCustomClosePosition = function (position) {
		resizeProperties.customClosePosition = position;
	};

	mraid._setResizePropertyAllowOffscreen = function (allow) {
		resizeProperties.allowOffscreen = !!allow;
	};

	mraid._setCurrentPosition = function (x, y, width, height) {
		currentPosition = { x: x, y: y, width: width, height: height };
	};

	mraid._setDefaultPosition = function (x, y, width, height) {
		defaultPosition = { x: x, y: y, width: width, height: height };
	};

	mraid._setMaxSize = function (width, height) {
		maxSize = { width: width, height: height };
	};

	mraid._setScreenSize = function (width, height) {
		screenSize = { width: width, height: height };
	};

	mraid._addFeature = function (feature) { features[feature] = true; };
	mraid._removeFeature = function (feature) { delete features[feature]; };
})();
