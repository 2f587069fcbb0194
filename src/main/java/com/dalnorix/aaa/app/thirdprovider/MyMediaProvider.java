package com.dalnorix.aaa.app.thirdprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.provider.UserPrivateDataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.List;

public class MyMediaProvider extends ContentProvider
{

    private static final String TAG = MyMediaProvider.class.getSimpleName();
    private static final String AUTHORITY = "com.dalnorix.aaa.app.medialist";
    private static final int PLAYLIST_DATA = 0;
    private static final int PLAYLIST_DATA_ID = 1;
    private static final int COLLECTION_DATA = 2;
    private static final int COLLECTION_DATA_ID = 3;
    /**
     * Shared by every instance and filled once by the static block; any URI it does not match
     * gives NO_MATCH, which every method here treats as unsupported.
     */
    private static UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * getType appends its suffix directly to this string form, with no separator in between.
     */
    private Uri commonuri = Uri.parse("content://" + AUTHORITY);

    static
    {
        mMatcher.addURI(AUTHORITY, "*/play", PLAYLIST_DATA);
        mMatcher.addURI(AUTHORITY, "*/play/*", PLAYLIST_DATA_ID);
        mMatcher.addURI(AUTHORITY, "*/collection/*", COLLECTION_DATA_ID);
        mMatcher.addURI(AUTHORITY, "*/collection", COLLECTION_DATA);
    }

    @Override
    public boolean onCreate()
    {
        // No setup happens here; the data service is obtained again inside each call.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;
        XulDataNode premediadata;
        // The returned service is not kept; query reads its data through UserPrivateDataProvider
        // instead.
        XulDataService.obtainDataService();
        final List<String> argList = uri.getPathSegments();
        XulLog.i(TAG, "mMatcher.match(uri)==" + mMatcher.match(uri));
        // Single-item URIs must have exactly three segments, cpId/kind/mediaId, or the query
        // returns null.
        if (mMatcher.match(uri) == PLAYLIST_DATA_ID || mMatcher.match(uri) == COLLECTION_DATA_ID)
        {
            if (argList == null || argList.size() != 3)
            {
                return null;
            }
            String cpId = argList.get(0);
            String _mediaid = argList.get(2);
            String type = getDkType(mMatcher.match(uri));
            if (type == null)
            {
                return null;
            }
            // The raw third segment is passed through buildMediaId with "0", the same call insert
            // and delete make, so the lookup uses ids built the same way as those written by
            // insert.
            _mediaid = DataModelUtils.buildMediaId(_mediaid, "0");
            premediadata = UserPrivateDataProvider.getRecordByTypeAndCp(type, cpId, _mediaid);

        } else if (mMatcher.match(uri) == PLAYLIST_DATA || mMatcher.match(uri) == COLLECTION_DATA)
        {
            if (argList == null || argList.size() != 2)
            {
                return null;
            }
            String cpId = argList.get(0);
            XulLog.i(TAG, "cpId==" + cpId);
            String type = getDkType(mMatcher.match(uri));
            if (type == null)
            {
                return null;
            }
            // List URIs pass an empty string in place of a media id.
            premediadata = UserPrivateDataProvider.getRecordByTypeAndCp(type, cpId, "");

        } else
        {
            return null;
        }
        // When no record is found, getmediadatalist returns null and processMediaListData turns
        // that into a null cursor, so callers get null rather than an empty cursor.
        cursor = processMediaListData(getmediadatalist(premediadata));
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        String uriType = null;
        // Only the two list codes get a type; single-item URIs and unmatched URIs return null.
        switch (mMatcher.match(uri))
        {
        case PLAYLIST_DATA:
            uriType = commonuri + "play";
            break;
        case COLLECTION_DATA:
            uriType = commonuri + "collection";
            break;
        }
        return uriType;
    }

    /**
     * Builds one cursor row per MediaData; the "type" and "user_id" columns come out null for rows
     * from getmediadatalist, which never sets those fields.
     */
    private Cursor processMediaListData(List<MediaData> mediadatalist)
    {
        MatrixCursor mediacursor;
        if (mediadatalist == null)
        {
            mediacursor = null;
        } else
        {
            // The column order here must match the order of the values in the addRow array below,
            // since MatrixCursor places values by position.
            String medialist[] = { "type", "id", "user_id", "create_time", "name", "cp_video_id", "cp_video_index",
                    "last_position", "duration", "url", "cp_id", "cp_data" };
            mediacursor = new MatrixCursor(medialist);
            for (int i = 0; i < mediadatalist.size(); i++)
            {
                String type = mediadatalist.get(i).type;
                String id = mediadatalist.get(i).id;
                String user_id = mediadatalist.get(i).user_id;
                long create_time = mediadatalist.get(i).create_time;
                String name = mediadatalist.get(i).name;
                String cp_video_id = mediadatalist.get(i).cp_video_id;
                String cp_video_index = mediadatalist.get(i).cp_video_index;
                long last_position = mediadatalist.get(i).last_position;
                long duration = mediadatalist.get(i).duration;
                String url = mediadatalist.get(i).url;
                String cp_id = mediadatalist.get(i).cp_id;
                String cp_data = mediadatalist.get(i).cp_data;
                mediacursor.addRow(new Object[] { type, id, user_id, create_time, name, cp_video_id, cp_video_index,
                        last_position, duration, url, cp_id, cp_data });
            }
        }
        return mediacursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        XulDataService ds = XulDataService.obtainDataService();
        // The media id is built before the URI is checked, so it is computed even when the URI is
        // rejected; a null values argument throws a NullPointerException here.
        String _mediaId = DataModelUtils.buildMediaId(values.getAsString("cp_video_id"), "0");
        if (mMatcher.match(uri) == PLAYLIST_DATA)
        {
            MediaData insertMediaData = getInsertMediaData(values);
            XulDataNode mediaInfo = changeXulDataNode(insertMediaData);
            // changeXulDataNode already wrote an "id" child from the raw "id" value, so the node
            // ends up with two "id" children, this one holding the built media id.
            mediaInfo.appendChild("id", _mediaId);
            // History entries carry a break-point set from the video id, last position and
            // duration plus a cp_info set from cp id and data; the favorites insert below sets
            // only cp_info.
            ds.insert(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_HISTORY)
                    .where("id").is(_mediaId).set(TestProvider.DK_BREAK_POINT, insertMediaData.cp_video_id,
                            String.valueOf(insertMediaData.last_position), String.valueOf(insertMediaData.duration), "")
                    .set("cp_info", insertMediaData.cp_id, insertMediaData.cp_data).value(mediaInfo)
                    .exec(new XulDataCallback()
            {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data)
                {
                    // The callback only logs the outcome; insert's return value does not depend on
                    // it.
                    super.onResult(clause, code, data);
                    XulLog.d(TAG, "data===" + data);
                }

                @Override
                public void onError(XulDataService.Clause clause, int code)
                {
                    super.onError(clause, code);
                    XulLog.d(TAG, "clause===" + clause + ",//code==" + code);
                }
            });
        } else if (mMatcher.match(uri) == COLLECTION_DATA)
        {
            MediaData insertMediaData = getInsertMediaData(values);
            XulDataNode mediaInfo = changeXulDataNode(insertMediaData);
            mediaInfo.appendChild("id", _mediaId);
            ds.insert(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE)
                    .is(TestProvider.DKV_TYPE_FAVORITES).where("id").is(_mediaId)
                    .set("cp_info", insertMediaData.cp_id, insertMediaData.cp_data).value(mediaInfo)
                    .exec(new XulDataCallback()
            {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data)
                {
                    super.onResult(clause, code, data);
                    XulLog.d(TAG, "data===" + data);
                }

                @Override
                public void onError(XulDataService.Clause clause, int code)
                {
                    super.onError(clause, code);
                    XulLog.d(TAG, "clause===" + clause + ",//code==" + code);
                }
            });
        } else
        {
            return null;
        }
        // Runs right after exec returns, without waiting on the callback, and the method returns
        // the given URI rather than a URI for a new row.
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    /**
     * cp_video_index is not written into the node. The same url fills all three poster entries
     * (horizontal, vertical and main), and getposterimg later reads back the first non-null one.
     */
    private XulDataNode changeXulDataNode(MediaData mediaData)
    {
        XulDataNode item = XulDataNode.obtainDataNode("media");
        item.appendChild("type", mediaData.type);
        item.appendChild("id", mediaData.id);
        item.appendChild("user_id", mediaData.user_id);
        item.appendChild("create_time", String.valueOf(mediaData.create_time));
        item.appendChild("name", mediaData.name);
        item.appendChild("cp_video_id", mediaData.cp_video_id);
        item.appendChild("last_position", String.valueOf(mediaData.last_position));
        item.appendChild("duration", String.valueOf(mediaData.duration));
        item.appendChild("url", mediaData.url);
        XulDataNode posters = item.appendChild("posters");
        DataModelUtils.imageListAddItem(posters, mediaData.url, "horizontal");
        DataModelUtils.imageListAddItem(posters, mediaData.url, "vertical");
        DataModelUtils.imageListAddItem(posters, mediaData.url, "main");
        item.appendChild("cp_id", mediaData.cp_id);
        item.appendChild("cp_data", mediaData.cp_data);
        return item;
    }

    /**
     * getAsLong returns null for a missing or unconvertible value, and unboxing that null into a
     * long field throws a NullPointerException that the catch absorbs, so an absent "create_time"
     * leaves the field at 0. The (String) casts are not guarded, so a non-string value in those
     * keys throws a ClassCastException.
     */
    private MediaData getInsertMediaData(ContentValues values)
    {
        MediaData mediaData = new MediaData();
        mediaData.type = values.getAsString("type");
        mediaData.id = (String) values.get("id");
        mediaData.user_id = (String) values.get("user_id");
        try
        {
            mediaData.create_time = values.getAsLong("create_time");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        mediaData.name = (String) values.get("name");
        mediaData.cp_video_id = (String) values.get("cp_video_id");
        try
        {
            mediaData.last_position = values.getAsLong("last_position");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            mediaData.duration = values.getAsLong("duration");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        mediaData.url = (String) values.get("url");
        mediaData.cp_id = (String) values.get("cp_id");
        mediaData.cp_data = (String) values.get("cp_data");
        return mediaData;
    }

    /**
     * Null or empty gives 0, "abc" gives 0 with a warning, and "1700" gives 1700.
     */
    private long getLongbyString(String value)
    {
        long l = 0;
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                l = Long.parseLong(value);
            } catch (NumberFormatException e)
            {
                XulLog.w(TAG, "getLongbyString NumberFormatException vlaue:" + value);
            }
        }
        return l;
    }

    // Returns the first non-null poster value, or "" when there are no posters.
    private String getposterimg(XulDataNode poster)
    {
        if (poster != null)
        {

            XulDataNode posterchild = poster.getFirstChild();
            String imgurl = "";
            while (posterchild != null)
            {
                // When every child's value is null, the loop ends with imgurl null, not ""; "" is
                // returned only when there are no children at all.
                imgurl = posterchild.getValue();
                if (imgurl != null)
                {
                    break;
                }
                posterchild = posterchild.getNext();
            }
            return imgurl;
        } else
        {
            return "";
        }
    }

    /**
     * Each child of the record node becomes one MediaData. Its id is split into video id and
     * index, create_time comes from the "modified_time" attribute, position and length come from
     * the "break-point" child, and cp id and data come from "cp_info".
     */
    private List<MediaData> getmediadatalist(XulDataNode data)
    {
        if (data == null)
        {
            XulLog.e(TAG, "getmediadatalist  data==null!!");
            return null;
        }
        List<MediaData> list = new ArrayList<MediaData>();
        XulDataNode mediachild = data.getFirstChild();
        while (mediachild != null)
        {
            MediaData mediaData = new MediaData();
            String id = mediachild.getChildNodeValue("id");
            // parseMediaId splits the stored id into videoId and subIndex, which become
            // cp_video_id and cp_video_index.
            DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(id);
            String cp_video_id = mediaId.videoId;
            String cp_video_index = mediaId.subIndex;
            long create_time = getLongbyString(mediachild.getAttributeValue("modified_time"));
            XulDataNode break_point = mediachild.getChildNode("break-point");
            long offset = 0;
            long duration = 0;
            if (break_point != null)
            {
                try
                {
                    // Long.parseLong throws NumberFormatException on null too, so a missing
                    // "offset" or "len" attribute leaves the value at 0.
                    offset = Long.parseLong(break_point.getAttributeValue("offset"));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    duration = Long.parseLong(break_point.getAttributeValue("len"));
                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
            XulDataNode cp_info = mediachild.getChildNode("cp_info");
            // These defaults stay "" only when there is no cp_info child.
            String cp_id = "";
            String cp_data = "";
            if (cp_info != null)
            {
                cp_id = cp_info.getAttributeValue("cp_id");
                cp_data = cp_info.getAttributeValue("cp_data");
            }
            String name = mediachild.getChildNodeValue("name");
            XulDataNode posters = mediachild.getChildNode("posters");
            String url = getposterimg(posters);
            mediaData.create_time = create_time;
            mediaData.name = name;
            mediaData.id = id;
            mediaData.cp_video_id = cp_video_id;
            mediaData.cp_video_index = cp_video_index;
            mediaData.last_position = offset;
            mediaData.duration = duration;
            mediaData.url = url;
            mediaData.cp_id = cp_id;
            mediaData.cp_data = cp_data;
            list.add(mediaData);
            mediachild = mediachild.getNext();
        }
        XulLog.i(TAG, "list===" + list.toString());
        return list;
    }

    /**
     * The media id comes from the selection argument, not from the URI. The URI must still have
     * three segments, so list URIs such as abc/play return -1.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        XulDataService ds = XulDataService.obtainDataService();
        String _mediaId = DataModelUtils.buildMediaId(selection, "0");
        List<String> argList = uri.getPathSegments();
        if (argList == null || argList.size() != 3)
        {
            return -1;
        }
        String _cpId = argList.get(0);
        // A three-segment path that the matcher does not recognise maps to no type and also
        // returns -1.
        String type = getDkType(mMatcher.match(uri));
        if (type == null)
        {
            return -1;
        }
        // The comparison uses the value returned by buildMediaId, not the raw selection string. On
        // a match, the delete clause targets id "clear" for this type and cp instead of a single
        // media id.
        if (_mediaId.equals("CLEAR_ALL"))
        {
            ds.delete(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE).is(type).where("id")
                    .is("clear").where("cp_id").is(_cpId).exec(new XulDataCallback()
            {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data)
                {
                    super.onResult(clause, code, data);
                }
            });
        } else
        {
            ds.delete(TestProvider.DP_USER_PRIVATE_DATA).where(TestProvider.DK_TYPE).is(type).where("id")
                    .is(_mediaId).where("cp_id").is(_cpId).exec(new XulDataCallback()
            {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data)
                {
                    super.onResult(clause, code, data);
                }
            });
        }
        // Observers are notified right after exec returns, and the method then reports 0 rather
        // than a count of deleted rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Updates are not supported; the values are ignored and 0 is returned.
        return 0;
    }

    /**
     * List and item codes for the same kind map to the same record type, so play and play/<id>
     * both read and delete history records; any other code gives null, which each caller treats as
     * a rejected URI.
     */
    private String getDkType(int UriTypeId)
    {
        if (UriTypeId == PLAYLIST_DATA || PLAYLIST_DATA_ID == UriTypeId)
        {
            return TestProvider.DKV_TYPE_HISTORY;
        } else if (COLLECTION_DATA == UriTypeId || COLLECTION_DATA_ID == UriTypeId)
        {
            return TestProvider.DKV_TYPE_FAVORITES;
        }
        return null;
    }

    /**
     * A plain holder that query and insert share. Each field mirrors one cursor column or node
     * child of the same name, and the long fields default to 0 whenever a value is missing or
     * cannot be parsed.
     */
    class MediaData
    {
        String type;
        String id;
        String user_id;
        long create_time;
        String name;
        String cp_video_id;
        String cp_video_index;
        long last_position;
        long duration;
        String url;
        String cp_id;
        String cp_data;

        @Override
        public String toString()
        {
            return "MediaData{" + "type='" + type + '\'' + ", id='" + id + '\'' + ", user_id='" + user_id + '\''
                    + ", create_time=" + create_time + ", name='" + name + '\'' + ", cp_video_id='" + cp_video_id
                    + '\'' + ", cp_video_index='" + cp_video_index + '\'' + ", last_position=" + last_position
                    + ", duration=" + duration + ", url='" + url + '\'' + ", cp_id='" + cp_id + '\'' + ", cp_data='"
                    + cp_data + '\'' + '}';
        }
    }
}
