/*
 * Builds one chat message from a JSON object, using 0 or empty-string defaults for missing keys;
 * isIncome is true whenever "out" is nonzero.
 */
package ru.galtebex.model;

import org.json.JSONObject;

public class ChatMessage {

    public int msgId;
    public String msgDate;
    public String userId;
    public String body;
    public boolean isIncome;

    public ChatMessage(JSONObject jm) {
        msgId = jm.optInt("id", 0);
        isIncome = jm.optInt("out", 0) != 0;
        msgDate = jm.optString("date", "");
        userId = jm.optString("user_id", "");
        body = jm.optString("body", "");
    }
}
