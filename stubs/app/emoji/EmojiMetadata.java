// Stand-in (compile only) for emoji2's MetadataRepo, used by FontTask.ComposeCallback; nothing runs it.
package app.emoji;

import android.graphics.Typeface;

import metadata.MetadataTable;

public class EmojiMetadata {
    public EmojiMetadata(Typeface typeface, MetadataTable table) {
    }
}
