package com.mivorio.dev130378.app151528;

import com.bumptech.glide.request.Request;

/**
 * Keeps a Glide request so that it can be cleared later (see ClearingTarget).
 */
public interface RequestHolder {
    Request getRequest();

    void setRequest(Request request);
}
