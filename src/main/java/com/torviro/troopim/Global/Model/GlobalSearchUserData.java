/*
 * Public-field record of one user entry; unlike GlobalSearchModel it is not Serializable.
 */
package com.torviro.troopim.Global.Model;

public class GlobalSearchUserData {
    public int Id;
    public String name;
    public String designation;
    public String user_avatar;
    public String reason;
    public int status;
    public int user_id;
    public String created_at;
    public String unit_name;
}
