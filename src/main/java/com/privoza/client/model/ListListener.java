/*
 * Callback taking a list of result items along with an ApiException for the failure case.
 */
package com.privoza.client.model;

import com.privoza.client.network.ApiException;

import java.util.List;

public interface ListListener<T> {
    void onResults(ApiException exception, List<T> items);
}
