/*
 * Reads every image id from MediaStore, newest added first, pairs them two to a column and shows
 * the columns in a horizontal RecyclerView. columns is filled in onViewCreated and read by the
 * adapter. Tapping a picture passes its content URI to onSelectedListener with isImage true.
 */
package com.teltario.messaging.messenger.zenui.fragment.morefeature;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.teltario.messaging.messenger.zenui.R;
import com.teltario.messaging.messenger.zenui.entity.ItemGridViewGallery;
import com.teltario.messaging.messenger.zenui.entity.SingleItemGallery;
import com.teltario.messaging.messenger.zenui.fragment.base.BaseFragment;

import java.util.ArrayList;

/**
 * The phone's pictures, newest first, in columns of two; a tap hands the picture back.
 */
public class MyGalleryFragment extends BaseFragment {
    public interface OnSelectedListener {
        void onSelected(Uri uri, boolean isImage);

        void sentImage(Uri uri);
    }

    /**
     * Set by the host; a tap does nothing while it's null.
     */
    public OnSelectedListener onSelectedListener;
    private final ArrayList<ItemGridViewGallery> columns = new ArrayList<>();

    public static MyGalleryFragment newInstance() {
        return new MyGalleryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rv_gallery = (RecyclerView) rootView.findViewById(R.id.rv_gallery);
        rv_gallery.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        ArrayList<SingleItemGallery> images = readImages();
        // Images go two to a column in order: five images give three columns, the last with no
        // bottom picture.
        for (int i = 0; i < images.size(); i += 2) {
            ItemGridViewGallery column = new ItemGridViewGallery();
            column.uriTop = images.get(i).imageUri;
            column.uriBottom = i + 1 < images.size() ? images.get(i + 1).imageUri : null;
            columns.add(column);
        }
        rv_gallery.setAdapter(new GalleryAdapter());
    }

    private ArrayList<SingleItemGallery> readImages() {
        ArrayList<SingleItemGallery> images = new ArrayList<>();
        // Only the _ID column is read; each URI is built by appending that id to the collection
        // URI.
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor c = getContext().getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, and the gallery shows nothing.
        if (c != null) {
            while (c.moveToNext()) {
                SingleItemGallery item = new SingleItemGallery();
                item.imageUri = ContentUris.withAppendedId(contentUri, c.getLong(0)).toString();
                images.add(item);
            }
            c.close();
        }
        return images;
    }

    @Override
    public void updateUI() {
    }

    private class GalleryAdapter extends RecyclerView.Adapter<GalleryVH> {
        @Override
        public GalleryVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GalleryVH(LayoutInflater.from(getContext()).inflate(R.layout.item_gallery, parent, false));
        }

        @Override
        public void onBindViewHolder(GalleryVH holder, int position) {
            bind(holder.imv_top, columns.get(position).uriTop);
            bind(holder.imv_bottom, columns.get(position).uriBottom);
        }

        private void bind(ImageView imageView, final String uri) {
            // INVISIBLE rather than GONE keeps the cell's space in the layout.
            imageView.setVisibility(uri == null ? View.INVISIBLE : View.VISIBLE);
            if (uri == null) return;
            // Glide loads the content URI string into the view.
            Glide.with(getContext()).load(uri).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parsed back into a Uri from the string kept in the column.
                    if (onSelectedListener != null) onSelectedListener.onSelected(Uri.parse(uri), true);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One item per column, not per image.
            return columns.size();
        }
    }

    private static class GalleryVH extends RecyclerView.ViewHolder {
        ImageView imv_top, imv_bottom;

        GalleryVH(View itemView) {
            super(itemView);
            imv_top = (ImageView) itemView.findViewById(R.id.imv_top);
            imv_bottom = (ImageView) itemView.findViewById(R.id.imv_bottom);
        }
    }
}
