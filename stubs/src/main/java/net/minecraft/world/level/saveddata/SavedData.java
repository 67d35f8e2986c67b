// Stand-in for the host class net.minecraft.world.level.saveddata.SavedData.
package net.minecraft.world.level.saveddata;

/** Data kept with a level; dirty data is written back when the level's storage saves. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
