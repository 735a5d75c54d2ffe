package com.cydero.unity;

/**
 * The result of the app set id lookup that Unity reads through UnitySupport.getAppSetResult: the scope and id, or
 * the error that stopped it.
 */
public class AppSetResult {
    private final int scope;
    private final String id;
    private final String error;

    public AppSetResult(int scope, String id) {
        this.scope = scope;
        this.id = id;
        this.error = null;
    }

    public AppSetResult(String error) {
        this.scope = 0;
        this.id = null;
        this.error = error;
    }

    public int getScope() {
        return scope;
    }

    public String getId() {
        return id;
    }

    public String getError() {
        return error;
    }
}
