/*
 * Describes where a track's files live: play tracks use the play directory and every other type
 * uses the root directory. Each track carries a translation index, and audio tracks also carry a
 * cloned Vrl.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.App;
import app.core.TranslationManager;

import java.io.File;

/** 音轨文件类型描述 */
public class Track {
    public final int type;
    public final int index;
    public final Vrl vrl;

    /** @return A new audio {@code Track}; a negative index falls back to {@link App#trsIndex} */
    public static Track audio(int trsIndex, @NonNull Vrl vrl) {
        // The reference is cloned, so later changes to the caller's object do not reach this track.
        return new Track(FILE_TYPE_PLAY, trsIndex < 0? App.trsIndex : trsIndex, vrl.clone());
    }

    /**
     * Unlike audio, a negative index is kept as given, and no Vrl is attached.
     */
    public static Track aux(int trsIndex) {
        return new Track(FILE_TYPE_AUX, trsIndex, null);
    }

    public static Track root() {
        return new Track(FILE_TYPE_ROOT, -1, null);
    }

    private Track(int type, int trsIndex, @Nullable Vrl vrl) {
        this.type = type;
        this.index = trsIndex;
        this.vrl = vrl;
    }

    public static final int FILE_TYPE_PLAY = 1;
    public static final int FILE_TYPE_AUX = 2;
    public static final int FILE_TYPE_ROOT = 0;

    /**
     * With abort code 1 only play tracks are in use, with code 2 every track is, and with any
     * other code none is.
     */
    public boolean isInUse() {
        return DownloadManager.abortCode == 1 ?
                type == FILE_TYPE_PLAY : DownloadManager.abortCode == 2;
    }

    public boolean fileExists(String name) {
        return new File((type == FILE_TYPE_PLAY ? App.playDir : App.rootDir) + name).exists();
    }

    public boolean isMainAudio() {
        return type == FILE_TYPE_PLAY && App.useMusic;
    }

    @NonNull
    @Override
    public String toString() {
        switch (type) {
            case FILE_TYPE_PLAY:
                // A negative index prints as -1 rather than being looked up as a translation code.
                return String.format(App.locale, "audio(%s)", index < 0? "-1" : TranslationManager.getCode(index));
            case FILE_TYPE_AUX:
                return String.format(App.locale, "aux(%s)", index < 0? "-1" : TranslationManager.getCode(index));
            case FILE_TYPE_ROOT:
                return "root";
        }
        return String.format(App.locale, "Illegal Type:%d", type);
    }

    public String resolvePath(String name) {
        if (type == FILE_TYPE_PLAY) {
            final File dir = new File(App.playDir);
            // Only the play directory is created here, one level deep, before the name is appended
            // to the directory string; fileExists creates nothing.
            if (!dir.exists()) dir.mkdir();
            return App.playDir + name;
        } else return App.rootDir + name;
    }
}
