package com.lanvedex.activities;

public interface ResultCallback {
    void onResult(int index, Object context);
}
