/*
 * Holds one player account and role snapshot as strings plus an optional JSON blob, and turns it
 * into a snake_case JSONObject for reporting. Callers build it through chainable setters, fold
 * later partial snapshots in with merge, and reset it with clear. The constructor and clear both
 * use "0" for id-like and numeric fields and "" for names. merge treats exactly those values as
 * unset.
 */
package com.melrodor.sdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class ICC_AcctData {

    /**
     * Distinct int codes 1 to 6 naming the moments at which account data is reported; TRIGGER_EXIT
     * has no label.
     */
    public static final int TRIGGER_CREATE = 1;       // 创角
    public static final int TRIGGER_UPDATE = 2;       // 升级
    public static final int TRIGGER_LOGIN = 3;        // 登录
    public static final int TRIGGER_PAY = 4;          // 付费
    public static final int TRIGGER_LOGOUT = 5;              // 登出
    public static final int TRIGGER_EXIT = 6;

    public String id;             // 用户ID
    public String serverId;       // 服务器ID
    public String serverName;     // 服务器名称
    public String roleId;         // 角色ID
    public String roleName;       // 角色名称
    public String lv;             // 等级
    public String vip;            // VIP 等级
    public String partyId;        // 帮派ID
    public String partyName;      // 帮派名称
    public String balance;        // 元宝数量

    /**
     * Defaults to null; org.json's put with a null value removes the key, so an unset extra is
     * left out of the JSON instead of written as null.
     */
    public JSONObject extra;       // 自定义数据
    public String created;        // 创建时间

    /**
     * These defaults are the sentinels merge skips, so a new snapshot overwrites nothing until its
     * fields are set; clear writes the same values and must be kept in step when fields are added.
     */
    public ICC_AcctData() {
        this.id = "0";
        this.serverId = "0";
        this.serverName = "";
        this.roleId = "0";
        this.roleName = "";
        this.lv = "0";
        this.vip = "";
        this.partyId = "0";
        this.partyName = "";
        this.balance = "0";
        this.extra = null;
        this.created = "";
    }

    public String getId() {
        return id;
    }

    /**
     * Each setter returns this so calls chain, e.g. new ICC_AcctData().setId("7").setLv("12"), and
     * stores the value as given, with no null or sentinel check.
     */
    public ICC_AcctData setId(String id) {
        this.id = id;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    public ICC_AcctData setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public ICC_AcctData setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getRoleId() {
        return roleId;
    }

    public ICC_AcctData setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    public ICC_AcctData setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getLv() {
        return lv;
    }

    public ICC_AcctData setLv(String lv) {
        this.lv = lv;
        return this;
    }

    public String getVip() {
        return vip;
    }

    public ICC_AcctData setVip(String vip) {
        this.vip = vip;
        return this;
    }

    public String getPartyId() {
        return partyId;
    }

    public ICC_AcctData setPartyId(String partyId) {
        this.partyId = partyId;
        return this;
    }

    public String getPartyName() {
        return partyName;
    }

    public ICC_AcctData setPartyName(String partyName) {
        this.partyName = partyName;
        return this;
    }

    public String getBalance() {
        return balance;
    }

    public ICC_AcctData setBalance(String balance) {
        this.balance = balance;
        return this;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public ICC_AcctData setExtra(JSONObject extra) {
        this.extra = extra;
        return this;
    }

    public String getCreated() {
        return created;
    }

    public ICC_AcctData setCreated(String created) {
        this.created = created;
        return this;
    }

    /**
     * Serializes through getJSONObject, so it gives the same keys and the same partial result on
     * failure.
     */
    public String toJSONString() {
        return getJSONObject().toString();
    }

    /**
     * Field names map to snake_case keys (partyId to party_id, roleId to role_id, serverId to
     * server_id). put declares the checked JSONException. If a put throws, the trace is printed,
     * the remaining keys are skipped and the keys already written are still returned.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("balance", balance);
            jsonObject.put("created", created);
            jsonObject.put("extra", extra);
            jsonObject.put("id", id);
            jsonObject.put("lv", lv);
            jsonObject.put("party_id", partyId);
            jsonObject.put("party_name", partyName);
            jsonObject.put("role_id", roleId);
            jsonObject.put("role_name", roleName);
            jsonObject.put("server_id", serverId);
            jsonObject.put("server_name", serverName);
            jsonObject.put("vip", vip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Copies a field from data only when it carries a real value: not empty, and for balance, id,
     * lv, partyId, roleId and serverId also not "0"; extra only when non-null. For example, with
     * lv "5", merging lv "0" keeps "5" and merging "6" gives "6". So merge can never reset a field
     * to its default; use clear for that. data itself must be non-null, or reading its fields
     * throws.
     */
    public void merge(ICC_AcctData data) {
        if (!TextUtils.isEmpty(data.balance) && !data.balance.equals("0")) {
            this.balance = data.balance;
        }
        if (!TextUtils.isEmpty(data.created)) {
            this.created = data.created;
        }
        if (data.extra != null) {
            this.extra = data.extra;
        }
        if (!TextUtils.isEmpty(data.id) && !data.id.equals("0")) {
            this.id = data.id;
        }
        if (!TextUtils.isEmpty(data.lv) && !data.lv.equals("0")) {
            this.lv = data.lv;
        }
        if (!TextUtils.isEmpty(data.partyId) && !data.partyId.equals("0")) {
            this.partyId = data.partyId;
        }
        if (!TextUtils.isEmpty(data.partyName)) {
            this.partyName = data.partyName;
        }
        if (!TextUtils.isEmpty(data.roleId) && !data.roleId.equals("0")) {
            this.roleId = data.roleId;
        }
        if (!TextUtils.isEmpty(data.roleName)) {
            this.roleName = data.roleName;
        }
        if (!TextUtils.isEmpty(data.serverId) && !data.serverId.equals("0")) {
            this.serverId = data.serverId;
        }
        if (!TextUtils.isEmpty(data.serverName)) {
            this.serverName = data.serverName;
        }
        if (!TextUtils.isEmpty(data.vip)) {
            this.vip = data.vip;
        }
    }

    /**
     * Restores the constructor defaults, including dropping extra, so after this a merge can
     * refill any field.
     */
    public void clear() {
        this.id = "0";
        this.serverId = "0";
        this.serverName = "";
        this.roleId = "0";
        this.roleName = "";
        this.lv = "0";
        this.vip = "";
        this.partyId = "0";
        this.partyName = "";
        this.balance = "0";
        this.extra = null;
        this.created = "";
    }
}
