package se.pridatra.lp.com;

/**
 * Receiver of server replies and of user commands. RequestLoader reports a parsed reply through
 * onEvent and a failure through forwardEvent; dialogs and menus pass the chosen command to
 * onCommand.
 */
public interface ResponseListener {

    /**
     * A reply of the given request type has been read; result is the parsed object (or null).
     */
    void onEvent(RequestLoader src, int type, Object result);

    /**
     * The request failed or the server refused it. code is the server status byte or one of the
     * local codes (1000 connection, 1002 security, 1003 cancelled, 2000 out of memory).
     */
    void forwardEvent(RequestLoader src, int type, int code, Object result);

    /**
     * A command chosen by the user, e.g. a dialog button.
     */
    void onCommand(short cmd);
}
