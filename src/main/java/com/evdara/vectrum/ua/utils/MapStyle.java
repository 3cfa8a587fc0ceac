package com.evdara.vectrum.ua.utils;

import android.util.Log;

import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.oscim.theme.RenderTheme;
import org.oscim.theme.rule.Rule;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.LineStyle;
import org.oscim.theme.styles.RenderStyle;
import org.oscim.utils.ColorUtil;

/**
 * Recolors the styles of a vector map theme by shifting hue and scaling saturation and value. The
 * setters store slider-like integers, and updateLook turns them into the factors in elem.
 * updateLook then walks every theme rule with this visitor. apply rebuilds the line and area
 * styles that the type selects with modified colors, and the map is then redrawn.
 */
public class MapStyle extends Rule.RuleVisitor {
    private Map mMap;

    /**
     * One builder for each style kind, reused for every style that apply visits.
     */
    private final LineStyle.LineBuilder<?> lineBuilder = LineStyle.builder();
    private final AreaStyle.AreaBuilder<?> areaBuilder = AreaStyle.builder();
    private static class HSV {
        public double hue;
        public double sat;
        public double val;
        public boolean changed;
        HSV() {
            this.hue = 0;
            this.sat = 1;
            this.val = 1;
        }
    }

    /**
     * 1 recolors lines, areas and the map background; 2 recolors lines but skips outlines; 3
     * recolors only outlines.
     */
    private int eType = 1; // Which styles get modified
    private int prSat = 50; // Default saturation
    private int prVal = 50; // Default value
    private int prHue = 0;  // Default hue
    /**
     * Hue shift and saturation and value factors that modColor applies; updateLook rebuilds them
     * from the pr fields.
     */
    private HSV elem = new HSV();

    /**
     * Turns the integers into factors: 50 gives 1.0, so a sat of 75 gives 1.5 and 25 gives 0.5,
     * while a hue of 30 gives a shift of 0.3. This does not redraw, because mMap is not yet set.
     */
    MapStyle(int type, int sat, int val, int hue) {
        this.eType = type;
        this.prSat = sat;
        this.prVal = val;
        this.prHue = hue;
        this.elem.sat = (float) sat / 50f;
        this.elem.val = (float) val / 50f;
        this.elem.hue = (float) hue / (float) 100;
    }

    public MapStyle(int type) {
        this(type, 50, 50, 0);
    }
    public void setMap(Map map) {
        this.mMap = map;
    }
    /**
     * Each setter redraws at once through updateLook, so setMap must be called first.
     */
    public void setSat(int value) {
        this.prSat = value;
        this.updateLook();
    }
    public void setVal(int value) {
        this.prVal = value;
        this.updateLook();
    }
    public void setHue(int value) {
        this.prHue = value;
        this.updateLook();
    }
    public int getSat() {
        return this.prSat;
    }
    public int getVal() {
        return this.prVal;
    }
    public int getHue() {
        return this.prHue;
    }
    /**
     * The theme is read from map layer 1, which must be a VectorTileLayer. changed is raised only
     * while the rules are walked, which is how apply knows a recolor is underway.
     */
    public void updateLook() {
        HSV el = this.elem;
        el.sat = this.prSat / 50f;
        el.val = this.prVal / 50f;
        el.hue = this.prHue / (float) 100;
        RenderTheme theme = (RenderTheme) ((VectorTileLayer) mMap.layers().get(1)).getTheme();
        el.changed = true;
        theme.traverseRules(this);
        theme.updateStyles();
        el.changed = false;
        if (this.eType == 1) {
            MapRenderer.setBackgroundColor(modColor(theme.getMapBackground(), el));
        }
        mMap.render();
    }
    @Override
    public void apply(Rule rule) {
        HSV elem;
        for (RenderStyle style : rule.styles) {
            if (style instanceof  LineStyle) {
                LineStyle line = ((LineStyle) style);
                elem = this.elem;
                // When changed is false these type checks do not apply, so every line is
                // recolored.
                if (this.eType == 2 && elem.changed && line.outline) {
                    // Skip outlines
                    continue;
                }
                if (this.eType == 3 && elem.changed) {
                    if (!line.outline) { // skip line core
                        continue;
                    } else { // outline, modify
                        elem = this.elem;
                    }
                }
                // One builder is reused for every line; set(line) copies the style before the
                // colors are overridden. line.set keeps the result as the style's override and
                // leaves its own colors, so each call starts from the theme's colors.
                LineStyle updated = this.lineBuilder.set(line)
                    .color(modColor(line.color, elem))
                    .stippleColor(modColor(line.stippleColor, elem))
                    .build();
                line.set(updated);
                continue;
            }
            // Area styles are recolored only for type 1.
            if (this.eType == 1 && this.elem.changed) {
                if (style instanceof AreaStyle) {
                    AreaStyle area = ((AreaStyle) style);
                    AreaStyle updated = this.areaBuilder.set(area)
                            .color(modColor(area.color, this.elem))
                            .blendColor(modColor(area.blendColor, this.elem))
                            .strokeColor(modColor(area.strokeColor, this.elem))
                            .build();
                    area.set(updated);
                    continue;
                }
            }
        }
        // Hands the rule to the base visitor so the traversal continues.
        super.apply(rule);
    }

    private static int modColor(int color, HSV el) {
        // Shift the hue, then scale saturation and value
        color = ColorUtil.shiftHue(color, el.hue);
        return ColorUtil.modHsv(color, 1.0d, el.sat, el.val, true);
    }
    private void logDebug(String debug) {
        Log.d("maptool", " ### MapStyle ###  " + debug);
    }
}
