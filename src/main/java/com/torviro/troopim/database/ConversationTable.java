package com.torviro.troopim.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;


/**
 * Messages (table messenger), their receipts in groups (group_message_status) and the recent list
 * that the user and messenger_group rows carry (last_message, unread_count, updated_at).
 */
public class ConversationTable extends BaseTable {
    public static Context context;
    public static SharedPreferences sp;
    private static volatile ConversationTable conversationTable;

    SQLiteDatabase db = database;

    public ConversationTable(Context mContext) {
        super(mContext);
    }

    public static synchronized ConversationTable getInstance(Context appContext) {
        context = appContext;
        if (conversationTable == null) {
            conversationTable = new ConversationTable(context);
        }
        if (sp == null) {
            sp = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        return conversationTable;
    }
}
