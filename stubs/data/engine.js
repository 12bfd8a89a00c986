/*
 * Stand-in for the experiments engine that the server hands the SDK. The stand-in server puts
 * DY_BASE (its own address) and DY_CAMPAIGNS (its campaigns data files) before this script.
 * It picks each campaign's variation for the user, keeps the user's page views and events in
 * DYStorage for the audiences, runs evaluators and hands smart actions to native code through
 * DYBridge. Native code calls the functions below with JSON strings and gets JSON strings back.
 */
var dyUser = null;
var dyEvaluators = {};      // id -> {fn, cusEvents, value}
var dyPendingActions = [];  // setTimeout ids of delayed smart actions of the current page

function engineInit(userJson) {
    dyUser = JSON.parse(userJson);
    var stored = DYStorage.get("evaluators");
    var sources = stored ? JSON.parse(String(stored)) : [];
    for (var i = 0; i < sources.length; i++)
        addEvaluator(sources[i].source, sources[i].cusEvents);
}

function campaignsOf(type) {
    return DY_CAMPAIGNS.filter(function (c) { return c.type === type; });
}

function hash(str) {
    var h = 0;
    for (var i = 0; i < str.length; i++)
        h = (h * 31 + str.charCodeAt(i)) | 0;
    return Math.abs(h);
}

/* The user's variation of a campaign: the one its evaluator's value names, else by weight. */
function pickVariation(campaign) {
    var vars = campaign.variations;
    if (campaign.evaluator) {
        var ev = dyEvaluators[campaign.evaluator];
        var matching = vars.filter(function (v) { return ev && v.evaluatorValue === ev.value; });
        return matching.length ? matching[0] : null;
    }
    var total = 0;
    vars.forEach(function (v) { total += v.weight || 1; });
    var point = hash(dyUser.uid + ":" + campaign.id) % total;
    for (var i = 0; i < vars.length; i++) {
        point -= vars[i].weight || 1;
        if (point < 0)
            return vars[i];
    }
    return null;
}

function selectedVar(campaign, variation) {
    var selected = JSON.parse(JSON.stringify(variation));
    selected.campaignId = campaign.id;
    selected.varId = variation.id;
    if (selected.imageUrl && selected.imageUrl.charAt(0) === "/")
        selected.imageUrl = DY_BASE + selected.imageUrl;
    return selected;
}

function getSmartVariable(name) {
    var campaign = campaignsOf("variable").filter(function (c) { return c.name === name; })[0];
    var variation = campaign ? pickVariation(campaign) : null;
    return variation ? JSON.stringify({value: variation.value}) : null;
}

/* History of the user's page views and custom events, oldest first. */
function history() {
    var stored = DYStorage.get("history:" + dyUser.uid);
    return stored ? JSON.parse(String(stored)) : [];
}

function remember(entry) {
    var entries = history();
    entries.push(entry);
    DYStorage.set("history:" + dyUser.uid, JSON.stringify(entries));
}

/* An audience's conditions all hold: each names an event or page and how often it must appear. */
function inAudience(audience) {
    var entries = history();
    return audience.conditions.every(function (cond) {
        var count = entries.filter(function (e) {
            return cond.event ? e.event === cond.event : e.page === cond.page;
        }).length;
        return count >= (cond.minCount || 1);
    });
}

function getAudiences() {
    return JSON.stringify(campaignsOf("audience").filter(inAudience).map(function (a) { return a.name; }));
}

function onPageView(pageType, contextJson) {
    remember({page: pageType, ts: Date.now()});
    dyPendingActions.forEach(function (id) { clearTimeout(id); });
    dyPendingActions = [];
    campaignsOf("smartAction").forEach(function (campaign) {
        if (campaign.page !== pageType)
            return;
        var variation = pickVariation(campaign);
        if (!variation)
            return;
        var bridge = JSON.stringify({screenId: pageType, smartTagId: String(campaign.id),
            objectName: campaign.objectName, selectedVar: selectedVar(campaign, variation)});
        if (campaign.delay > 0)
            dyPendingActions.push(setTimeout(function () { DYBridge.sendSmartAction(bridge); }, campaign.delay));
        else
            DYBridge.sendSmartAction(bridge);
    });
}

function onCustomEvent(name, dataJson) {
    remember({event: name, ts: Date.now()});
    for (var id in dyEvaluators)
        if (dyEvaluators[id].cusEvents.indexOf(name) >= 0)
            runEvaluator(dyEvaluators[id]);
}

function runEvaluator(evaluator) {
    evaluator.value = evaluator.fn(history());
}

/* The source is a script whose value is {id: ..., evaluate: function (history) {...}}. */
function addEvaluator(source, cusEvents) {
    var spec = eval("(" + source + ")");
    var evaluator = {fn: spec.evaluate, cusEvents: cusEvents || [], value: null};
    dyEvaluators[spec.id] = evaluator;
    runEvaluator(evaluator);
    return spec.id;
}

function setEvaluator(source, cusEventsJson, shouldOverride) {
    var cusEvents = cusEventsJson && cusEventsJson !== "null" ? JSON.parse(cusEventsJson) : [];
    var id;
    try {
        id = eval("(" + source + ")").id;
    } catch (e) {
        return JSON.stringify({evaluatorId: null, variations: [], success: false});
    }
    var dependent = DY_CAMPAIGNS.filter(function (c) { return c.evaluator === id; });
    var variations = [];
    dependent.forEach(function (c) { c.variations.forEach(function (v) { variations.push(v.id); }); });
    if (dyEvaluators[id] && !shouldOverride)
        return JSON.stringify({evaluatorId: id, variations: variations, success: false});
    addEvaluator(source, cusEvents);
    var stored = DYStorage.get("evaluators");
    var sources = (stored ? JSON.parse(String(stored)) : []).filter(function (s) { return s.id !== id; });
    sources.push({id: id, source: source, cusEvents: cusEvents});
    DYStorage.set("evaluators", JSON.stringify(sources));
    return JSON.stringify({evaluatorId: id, variations: variations, success: true});
}

/* soProps of the user's variation of a smart object, or of reqProps.previewVar in dev mode. */
function getSmartObject(id, reqPropsJson) {
    var reqProps = JSON.parse(reqPropsJson);
    var campaign = campaignsOf("smartObject").filter(function (c) { return c.id === id; })[0];
    if (!campaign)
        return null;
    var variation = reqProps.previewVar || pickVariation(campaign);
    if (!variation)
        return null;
    var soProps = {params: variation.params || {}, selectedVar: {campaignId: campaign.id, varId: variation.id}};
    if (variation.html)
        soProps.html = variation.html;
    if (variation.imageUrl) {
        soProps.imageUrl = variation.imageUrl.charAt(0) === "/" ? DY_BASE + variation.imageUrl : variation.imageUrl;
        soProps.html = soProps.html || '<img src="' + soProps.imageUrl + '" style="width:100%">';
    }
    if (variation.imageLink)
        soProps.imageLink = variation.imageLink;
    return JSON.stringify({soProps: soProps});
}

/* What tracks an impression ("imp") or click ("c") of a smart object's soProps or a smart action's selectedVar. */
function logVariation(json, type) {
    var data = JSON.parse(json);
    var selected = data.selectedVar || data;
    if (selected.campaignId === undefined || selected.varId === undefined)
        return null;
    return JSON.stringify({campaignId: selected.campaignId, varId: selected.varId, type: type,
        uid: dyUser.uid, sec: dyUser.sec});
}
