// Stand-in for ProjectE 1.21.1's IDataComponentProcessor.
package moze_intel.projecte.api.components;

import moze_intel.projecte.api.ItemInfo;
import net.minecraft.core.component.DataComponentPatch;

public interface IDataComponentProcessor {
    String getName();

    String getTranslationKey();

    String getDescription();

    boolean isAvailable();

    boolean hasPersistentComponents();

    boolean usePersistentComponents();

    long recalculateEMC(ItemInfo info, long currentEMC) throws ArithmeticException;

    void collectPersistentComponents(ItemInfo info, DataComponentPatch.Builder builder);
}
