/*
 * Exposes a content provider whose query, insert, update, delete and getType calls each forward
 * their arguments unchanged to a ProviderInternal built from the provider's Context. onCreate must
 * build that delegate before any of these calls arrive, because each one dereferences it.
 */
package com.dalnorix.data.acquisition;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalnorix.data.acquisition.manager2.global.ProviderInternal;

/**
 * 对外提供存储大数据的 sql
 */
public class BigDataProvider extends ContentProvider {

    /**
     * Null until initProvider runs from onCreate; every data method relies on it being set.
     */
    private ProviderInternal providerInternal;

    @Override
    public boolean onCreate() {
        initProvider();
        // Returns false even though the delegate has been created; the platform reads this value
        // as the provider's load result.
        return false;
    }

    void initProvider(){
        providerInternal = new ProviderInternal(getContext());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return providerInternal.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return providerInternal.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return providerInternal.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return providerInternal.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return providerInternal.update(uri, values, selection, selectionArgs);
    }

}
