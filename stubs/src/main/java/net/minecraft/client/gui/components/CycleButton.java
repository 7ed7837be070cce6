// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A button showing "Label: ON" or "Label: OFF"; a click toggles it. */
public class CycleButton<T> extends AbstractWidget {
    private final Component label;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component label, T value, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.label = label;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<>(initial);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        setMessage(Component.empty().append(label).append(": ")
                .append(Component.translatable(Boolean.TRUE.equals(value) ? "options.on" : "options.off")));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Flips between true and false only, whatever T is, while the game's CycleButton steps
        // through its list of values, going backwards when Shift is held.
        setValue((T) (Boolean) !Boolean.TRUE.equals(value));
        onValueChange.onValueChange(this, value);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        drawButtonBox(g, getMessage());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final T initial;

        private Builder(T initial) {
            this.initial = initial;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component label, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, label, initial, onValueChange);
        }
    }
}
