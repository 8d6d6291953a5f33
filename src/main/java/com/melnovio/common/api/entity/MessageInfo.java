/*
 * Holds message texts for connect, disconnect, unavailable-server and sponsor prompts, with
 * English variants for connect and disconnect.
 */
package com.melnovio.common.api.entity;

import model.ReportEntity;

public class MessageInfo implements ReportEntity {

    public String connected_msg_en;
    public String connected_msg;
    public String disconnect_msg_en;
    public String disconnect_msg;
    public String server_unavaliable_msg;
    public String promote_sponser_msg;

}
