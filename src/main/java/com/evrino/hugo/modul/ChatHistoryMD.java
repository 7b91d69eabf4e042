/*
 * Holds one exchange's id, uuid, time, input and output as strings, all null until set. Only id
 * can be read back; the other four fields are set-only.
 */
package com.evrino.hugo.modul;

/** One exchange with the robot's voice assistant. */
public class ChatHistoryMD {
    private String id;
    private String uuid;
    private String time;
    private String input;
    private String output;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
