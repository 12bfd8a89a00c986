/*
 * Stand-in for the REST server's implementation helper endpoints (a user's audiences, and the
 * validation of what the SDK sent for a user), for tests and the example only. It answers from
 * the messages it collected and from the audience campaigns of the campaign files.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImplHelperEndpoints {

    /** The context types a page view may name, each with how many non-empty data items it needs. */
    private static final Map<String, Integer> CONTEXT_DATA = Map.of("HOMEPAGE", 0, "CATEGORY", 1, "PRODUCT", 1, "CART", 1, "OTHER", 0);
    /** A custom event name: 1 to 64 letters, digits, spaces, '_' or '-'. */
    private static final Pattern EVENT_NAME = Pattern.compile("[A-Za-z0-9 _-]{1,64}");

    static void register(StandInServer server) {
        server.route("/audiences", (query, body) -> audiences(server, new JSONObject(body)));
        server.route("/validateEvents", (query, body) -> validateEvents(server, new JSONObject(body)));
    }

    /** What the user ({"sec", "uid"}) sent of one type, in order. */
    private static List<JSONObject> sent(StandInServer server, String type, JSONObject user) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject msg : server.collected(type))
            if (msg.optString("sec").equals(user.optString("sec")) && msg.optString("uid").equals(user.optString("uid")))
                found.add(msg);
        return found;
    }

    /**
     * The names of the audience campaigns whose every condition the user's messages meet: a
     * condition names an event or a page, which must have come at least minCount times (1 when
     * missing), as the engine counts.
     */
    private static String audiences(StandInServer server, JSONObject user) throws Exception {
        JSONArray campaigns = new JSONArray(StandInServer.campaigns());
        JSONArray names = new JSONArray();
        for (int c = 0; c < campaigns.length(); c++) {
            JSONObject campaign = campaigns.getJSONObject(c);
            if (!"audience".equals(campaign.optString("type")))
                continue;
            boolean met = true;
            JSONArray conditions = campaign.getJSONArray("conditions");
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject condition = conditions.getJSONObject(i);
                boolean event = condition.has("event");
                int count = 0;
                for (JSONObject msg : sent(server, event ? "MSG_TRACK_EVENT" : "MSG_PAGE_VIEW", user))
                    if (msg.getJSONObject("data").optString(event ? "name" : "pageType").equals(condition.optString(event ? "event" : "page")))
                        count++;
                int minCount = condition.optInt("minCount");
                met &= count >= (minCount != 0 ? minCount : 1);
            }
            if (met)
                names.put(campaign.getString("name"));
        }
        return names.toString();
    }

    /**
     * The activity log's rows for the user: the engine fetches of its section (the SDK's init),
     * its page views and custom events, each checked, and its recommendation requests with their
     * responses.
     */
    private static String validateEvents(StandInServer server, JSONObject user) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject fetch : server.collected("ENGINE_FETCH"))
            if (fetch.optString("sec").equals(user.optString("sec")))
                rows.put(row("SDK Init", "SDK Init State", fetch, new JSONObject().put("stateDescription",
                        "experiments engine fetched for section " + fetch.optString("sec")), null, List.of()));
        for (JSONObject msg : sent(server, "MSG_PAGE_VIEW", user)) {
            JSONObject data = msg.getJSONObject("data");
            JSONObject context = data.optJSONObject("context");
            rows.put(row(data.optString("pageType"), "Page View Event", msg,
                    new JSONObject().put("eventName", data.optString("pageType")).putOpt("ctx", context), context, pageViewErrors(context)));
        }
        for (JSONObject msg : sent(server, "MSG_TRACK_EVENT", user)) {
            JSONObject data = msg.getJSONObject("data");
            String name = data.optString("name");
            rows.put(row(name, "Custom Event", msg, new JSONObject().put("eventName", name).putOpt("properties", data.opt("properties")),
                    data.optJSONObject("properties"), EVENT_NAME.matcher(name).matches() ? List.of()
                            : List.of("event name '" + name + "' must be 1 to 64 letters, digits, spaces, '_' or '-'")));
        }
        for (JSONObject msg : sent(server, "MSG_GET_RECOMMENDATIONS", user)) {
            JSONObject request = msg.getJSONObject("data");
            JSONObject answer = msg.optJSONObject("answer");
            String zone = request.optString("zoneId");
            rows.put(row(zone, "Recommendation Request", msg, stamped(request, zone, msg), request, List.of()));
            rows.put(row(zone, "Recommendation Response", msg, stamped(answer != null ? answer : new JSONObject(), zone, msg),
                    answer, answer != null ? List.of() : List.of("no widget serves zone '" + zone + "'")));
        }
        return rows.toString();
    }

    /** A page view's context must name a known type and carry the non-empty data items it needs. */
    private static List<String> pageViewErrors(JSONObject context) {
        if (context == null)
            return List.of("page view has no context");
        String type = context.optString("type");
        if (!CONTEXT_DATA.containsKey(type))
            return List.of("unknown context type '" + type + "'");
        JSONArray data = context.optJSONArray("data");
        int items = 0;
        for (int i = 0; data != null && i < data.length(); i++)
            if (!data.optString(i).isEmpty())
                items++;
        return items >= CONTEXT_DATA.get(type) ? List.of() : List.of(type + " needs " + CONTEXT_DATA.get(type) + " data item(s)");
    }

    /** A copy of json with the event's name and the time it came, as the log's recommendation rows carry. */
    private static JSONObject stamped(JSONObject json, String name, JSONObject msg) throws JSONException {
        return new JSONObject(json.toString()).put("eventName", name).put("timestamp", msg.getLong("collectedAt"));
    }

    /**
     * A row of the activity log: {show, name, type, timestamp (epoch ms), verified, errors (only
     * when there are some), originalEvent, eventProps}.
     */
    private static JSONObject row(String name, String type, JSONObject msg, JSONObject originalEvent, JSONObject eventProps,
            List<String> errors) throws JSONException {
        return new JSONObject().put("show", true).put("name", name).put("type", type).put("timestamp", msg.getLong("collectedAt"))
                .put("verified", errors.isEmpty()).putOpt("errors", errors.isEmpty() ? null : new JSONArray(errors))
                .put("originalEvent", originalEvent).putOpt("eventProps", eventProps);
    }
}
