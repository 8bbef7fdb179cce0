/*
 * Stores one web-link shortcut as a Room entity: title, URL, chosen icon, tint color and flags.
 * The bitmap and image URI are marked @Ignore, so only an icon's pack and name survive a reload.
 * getBitmap fills the bitmap cache on demand through getIcon. getIcon uses a picked image URI
 * first, then an icon-pack icon, then the app's launcher icon. Each setter that changes the icon
 * source clears the cache, so the next getBitmap resolves the icon again.
 */
package com.aldavio.anker.helper;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import androidx.palette.graphics.Palette;
import android.widget.Toast;

import com.aldavio.anker.R;
import com.aldavio.anker.icon.IconGetterHelper;

import java.util.UUID;

@Entity
public class Link {
    @PrimaryKey
    @NonNull
    private String linkId;

    @ColumnInfo(name = "title")
    private String title;

    @ColumnInfo(name = "iconName")
    private String iconName;

    @ColumnInfo(name = "iconPack")
    private String iconPackName;

    @ColumnInfo(name = "url")
    private String url;

    @ColumnInfo(name = "hidden")
    private boolean hidden;

    @ColumnInfo(name = "color")
    private int color;

    @ColumnInfo(name = "refreshActivated")
    private boolean refreshActivated;

    @ColumnInfo(name = "desktop")
    private boolean desktop;

    @Ignore
    private Bitmap bitmap;

    @Ignore
    private Uri imageUri;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Link(){
        linkId = UUID.randomUUID().toString();
        title = "";
        iconName = "";
        iconPackName = "";
        url = "";
        hidden = false;
        color = Color.DKGRAY;
        refreshActivated = true;
    }

    @Ignore
    public Link(String title, String iconPackName, String iconName, String url, boolean desktop, int color, boolean refreshActivated) {
        // The hidden flag is not a parameter, so it keeps its default of false.
        linkId = UUID.randomUUID().toString();
        this.title = title;
        this.iconPackName = iconPackName;
        this.iconName = iconName;
        this.url = url;
        this.desktop = desktop;
        this.color = color;
        this.refreshActivated = refreshActivated;
    }

    @Ignore
    public Link(Link link) {
        // Copies every field except the id and hidden. The fresh random id makes the copy a
        // separate row and a separate shortcut, while the cached bitmap object is shared with the
        // source.
        linkId = UUID.randomUUID().toString();
        title = link.title;
        iconPackName = link.iconPackName;
        iconName = link.iconName;
        url = link.url;
        desktop = link.desktop;
        bitmap = link.bitmap;
        color = link.color;
        imageUri = link.imageUri;
        refreshActivated = link.refreshActivated;
    }

    public boolean isDesktop() {
        return desktop;
    }

    public boolean isRefreshActivated() {
        return refreshActivated;
    }

    public void setRefreshActivated(boolean refreshActivated) {
        this.refreshActivated = refreshActivated;
    }

    public void setDesktop(boolean desktop) {
        this.desktop = desktop;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Bitmap getBitmap(Context cntx) {
        if (bitmap == null)
            bitmap = getIcon(cntx);
        // Oversized icons are squeezed to exactly 192x192 without keeping the aspect ratio, so
        // 512x256 becomes 192x192. The scaled result replaces the cache, so scaling happens only
        // once.
        if (bitmap != null && (bitmap.getHeight() > 192 || bitmap.getWidth() > 192))
            bitmap = Bitmap.createScaledBitmap(bitmap, 192, 192, false);

        return bitmap;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(@NonNull String linkId) {
        this.linkId = linkId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        if (url.equals(""))
            return "https://";

        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconPackName() {
        return iconPackName;
    }

    public void setIconPackName(String iconPackName) {
        this.iconPackName = iconPackName;
        // Clearing the URI and the cache together makes the next getBitmap resolve through the
        // icon-pack branch of getIcon.
        imageUri = null;
        bitmap = null;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
        imageUri = null;
        bitmap = null;
    }

    public int calculateColor(Context cntx){
        // Resolves the icon again through getIcon rather than using the cache, then stores and
        // returns the palette's dominant color. Dark gray is used when no dominant swatch is
        // found.
        Bitmap bitmap = getIcon(cntx);

        Palette p = Palette.from(bitmap).generate();

        int color = p.getDominantColor(Color.DKGRAY);

        this.color = color;

        return color;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
        // Clearing the pack and icon names is not needed for priority, since getIcon already
        // checks the URI first. It does make the picked image the only recorded icon source.
        iconName = "";
        iconPackName = "";
        bitmap = null;
    }

    private Bitmap getIcon(Context cntx) {
        // With no context there is no icon, so getBitmap also returns null.
        if (cntx == null)
            return null;

        if (imageUri != null){
            try {
                // If loading the image fails, the exception is only printed and the method falls
                // through to the launcher icon.
                return MediaStore.Images.Media.getBitmap(cntx.getContentResolver(), imageUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!iconPackName.equals("") && !iconName.equals("")) {
            return IconGetterHelper.getInstance(cntx).getIcon(iconName, iconPackName);
        }

        return ((BitmapDrawable)cntx.getResources().getDrawable(R.mipmap.ic_launcher, cntx.getTheme())).getBitmap();
    }

    public boolean valid(Context cntx){
        if (!url.contains("http://") && !url.contains("https://"))
            Toast.makeText(cntx, R.string.httpsUrlError, Toast.LENGTH_LONG).show();
        else if (title.length() == 0)
            Toast.makeText(cntx, R.string.titleError, Toast.LENGTH_LONG).show();
        else
            return true;

        return false;
    }
}
