/*
 * Callback taking one result item along with an ApiException for the failure case.
 */
package com.privoza.client.model;

import com.privoza.client.network.ApiException;

public interface ItemListener<T> {
    void onResult(ApiException exception, T item);
}
