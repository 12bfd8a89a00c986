/*
 * Stand-in for the REST server's recommendations, product activity and user affinities, for tests
 * and the example only. It answers from the product catalog (stubs/data/catalog.json) and from the
 * messages the SDK sent to /collect.
 */
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageEndpoints {

    static void register(StandInServer server) {
        server.route("/recommendations", (query, body) -> {
            String answer = recommendations(new JSONObject(StandInServer.data("catalog.json")), new JSONObject(body).getJSONObject("data"));
            server.collect(new JSONObject(body).putOpt("answer", answer != null ? new JSONObject(answer) : null));
            return answer;
        });
        server.route("/productActivity", (query, body) -> productActivity(server, new JSONObject(body)));
        server.route("/userAffinities", (query, body) -> userAffinities(server, query.get("sec"), query.get("uid")));
    }

    /**
     * The zone's widget with those of its products that pass every filter (the product's field holds
     * one of the filter's values), from offset on, amount of them. An unknown zone: 404.
     */
    private static String recommendations(JSONObject catalog, JSONObject request) throws Exception {
        JSONArray widgets = catalog.getJSONArray("widgets");
        for (int w = 0; w < widgets.length(); w++) {
            JSONObject widget = widgets.getJSONObject(w);
            if (!widget.getString("zoneId").equals(request.optString("zoneId")))
                continue;
            JSONArray products = widget.getJSONArray("products");
            JSONArray filters = request.optJSONArray("filters");
            List<JSONObject> matching = new ArrayList<>();
            for (int p = 0; p < products.length(); p++) {
                JSONObject product = products.getJSONObject(p);
                boolean passes = true;
                for (int f = 0; filters != null && f < filters.length(); f++) {
                    JSONObject filter = filters.getJSONObject(f);
                    String value = String.valueOf(product.opt(filter.getString("field")));
                    boolean accepted = false;
                    for (int v = 0; v < filter.getJSONArray("values").length(); v++)
                        accepted |= value.equals(filter.getJSONArray("values").getString(v));
                    passes &= accepted;
                }
                if (passes)
                    matching.add(product);
            }
            int from = Math.min(Math.max(request.optInt("offset"), 0), matching.size());
            int to = Math.min(from + Math.max(request.optInt("amount"), 0), matching.size());
            return new JSONObject().put("widgetId", widget.getString("id")).put("zoneId", widget.getString("zoneId"))
                    .put("total", matching.size()).put("products", new JSONArray(matching.subList(from, to))).toString();
        }
        return null;
    }

    /**
     * Per sku and field (a custom event name): how many of the section's custom events with that
     * name carry the sku in their properties ({"sku", "orderId"}); only those of orderId when it is
     * given; with groupByUser, how many users sent them instead.
     */
    private static String productActivity(StandInServer server, JSONObject request) throws Exception {
        JSONObject data = request.getJSONObject("data");
        JSONArray skus = data.getJSONArray("skus");
        JSONArray fields = data.getJSONArray("fields");
        String orderId = data.optString("orderId", null);
        JSONObject counts = new JSONObject();
        for (int s = 0; s < skus.length(); s++) {
            JSONObject bySku = new JSONObject();
            for (int f = 0; f < fields.length(); f++) {
                List<String> users = new ArrayList<>();
                for (JSONObject msg : server.collected("MSG_TRACK_EVENT")) {
                    JSONObject event = msg.getJSONObject("data");
                    JSONObject props = event.optJSONObject("properties");
                    if (msg.optString("sec").equals(request.optString("sec")) && event.optString("name").equals(fields.getString(f))
                            && props != null && skus.getString(s).equals(props.optString("sku"))
                            && (orderId == null || orderId.equals(props.optString("orderId"))))
                        users.add(msg.optString("uid"));
                }
                bySku.put(fields.getString(f), data.optBoolean("groupByUser") ? new HashSet<>(users).size() : users.size());
            }
            counts.put(skus.getString(s), bySku);
        }
        return new JSONObject().put("skus", counts).toString();
    }

    /**
     * The user's profile: per attribute, how often this user of the section named each value in
     * its affinities ({"attribute": value or [values]}).
     */
    private static String userAffinities(StandInServer server, String sec, String uid) throws Exception {
        JSONObject profile = new JSONObject();
        for (JSONObject msg : server.collected("MSG_SET_AFFINITIES")) {
            JSONObject affinities = msg.optJSONObject("data");
            if (affinities == null || !msg.optString("sec").equals(sec) || !msg.optString("uid").equals(uid))
                continue;
            for (Iterator<String> keys = affinities.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray values = affinities.optJSONArray(key);
                if (values == null)
                    values = new JSONArray().put(affinities.get(key));
                JSONObject scores = profile.optJSONObject(key);
                if (scores == null)
                    profile.put(key, scores = new JSONObject());
                for (int v = 0; v < values.length(); v++)
                    scores.put(values.getString(v), scores.optInt(values.getString(v)) + 1);
            }
        }
        return profile.toString();
    }
}
