/*
 * Holds the init response: a nested notice with content and title, a ban flag, a debug int, three
 * update Strings, an H5 URL and a red packet String, each with a getter and setter. toString joins
 * all of them, calling InitNotice.toString for the notice.
 */
package com.zentevan.gamble.box.beans;

public class InitResult extends ResponseBean {
    private InitNotice init_notice;
    /**
     * The accessor pair is isBan/setBan, so bean-style property naming sees this as ban while the
     * field itself is named isBan.
     */
    private boolean isBan;
    /**
     * Int rather than boolean; unset it reads 0.
     */
    private int is_debug;
    private String init_game_update;
    /**
     * The update flag, version and content are all plain Strings; no version comparison happens in
     * this class.
     */
    private String init_game_update_version;
    private String init_game_update_content;
    private String h5_url;
    private String is_red_packet;

    @Override
    public String toString() {
        // A null init_notice prints as null; otherwise its own toString supplies the content and
        // title text.
        return "InitResult: { init_notice = " + init_notice
                + " ,isBan = " + isBan
                + " ,is_debug = " + is_debug
                + " ,init_game_update = " + init_game_update
                + " ,init_game_update_version = " + init_game_update_version
                +" ,init_game_update_content = " + init_game_update_content
                +" ,h5_url = " + h5_url
                + " ,is_red_packet = " + is_red_packet
                + " }";
    }

    public InitNotice getInit_notice() {
        return init_notice;
    }

    public void setInit_notice(InitNotice init_notice) {
        this.init_notice = init_notice;
    }

    public boolean isBan() {
        return isBan;
    }

    public void setBan(boolean ban) {
        isBan = ban;
    }

    public int getIs_debug() {
        return is_debug;
    }

    public void setIs_debug(int is_debug) {
        this.is_debug = is_debug;
    }

    public void setInit_game_update(String init_game_update){
        this.init_game_update = init_game_update;
    }
    public String getInit_game_update(){
        return init_game_update;
    }

    public void setInit_game_update_version(String init_game_update_version){
        this.init_game_update_version = init_game_update_version;
    }
    public String getInit_game_update_version(){
        return init_game_update_version;
    }

    public void setInit_game_update_content(String init_game_update_content){
        this.init_game_update_content = init_game_update_content;
    }
    public String getInit_game_update_content(){
        return init_game_update_content;
    }

    public String getH5_url() {
        return h5_url;
    }

    public void setH5_url(String h5_url) {
        this.h5_url = h5_url;
    }

    public String getIs_red_packet() {
        return is_red_packet;
    }

    public void setIs_red_packet(String is_red_packet) {
        this.is_red_packet = is_red_packet;
    }

    /**
     * Non-static inner class, so each InitNotice instance is tied to an enclosing InitResult
     * instance and cannot be created without one.
     */
    public class InitNotice{
        private String content;
        private String title;

        @Override
        public String toString() {
            return "InitNotice{" +
                    "content='" + content + '\'' +
                    ", title='" + title + '\'' +
                    '}';
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
