/*
 * Draws 3D content through the MascotCapsule micro3d v3 API: loaded figures, textured primitive
 * batches built from table data, and point sprites, all seen from the viewpoint held by this
 * instance's Ragdoll. The textures, figures, Graphics3D, transforms, light and effect are static,
 * so every instance shares them. Only the Ragdoll and viewport rectangle are per instance.
 * setViewport must run first, because it creates the shared objects that applyLighting and
 * bindRender use. A frame then goes bindRender, then render calls, then releaseRender or endFrame.
 * Each render call composes the view matrix set in bindRender with a per-model matrix before
 * drawing.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ModelRenderer {
    /**
     * Scratch vertex coordinates for renderPrimitives, three ints per corner. 288 ints hold 96
     * corners, which matches the 96 UV pairs that uvBuf holds.
     */
    private static final int[] vertexBuf = new int[288];
    private static final int[] uvBuf = new int[192];
    /**
     * Sprite parameters filled by renderSprite: width and height in slots 0 and 1, the UV
     * rectangle in slots 3 to 6, and 0 in slot 7.
     */
    private static final int[] polyBuf = new int[8];
    private static final int[] pointBuf = new int[3];
    /**
     * Never written after allocation. It is passed for the normal and colour arrays of
     * renderPrimitives calls.
     */
    private static final int[] zeroBuf = new int[3];
    private static FigureLayout layout;
    private static Effect3D effect;
    private static Graphics3D g3d;
    private static AffineTrans modelTrans;
    private static AffineTrans viewTrans;
    private static AffineTrans combinedTrans;
    private static Light light;
    private static Vector3D lightDir;
    private static Vector3D lightDirView;
    private static Vector3D camPos;
    private static Vector3D lookTarget;
    private static Vector3D upVector;
    private static Texture texturePrimary;
    private static Texture textureSecondary;
    private static Figure[] figures;
    private static int[] frameData;
    private Ragdoll ragdoll;
    private int screenX;
    private int screenY;
    private int viewWidth;
    private int viewHeight;

    public final Ragdoll getRagdoll() {
        return this.ragdoll;
    }

    public final int getViewWidth() {
        return this.viewWidth;
    }

    public final int getViewHeight() {
        return this.viewHeight;
    }

    /**
     * Loads the two shared textures from tables 20 and 21, then sizes the figure array from the
     * row count of table 319 and fills it row by row. Rows that produce no figure stay null, and
     * renderFigure skips them.
     */
    public final void loadFigures() {
        try {
            String fileName = DataTable.getFileName(20, ".bin");
            texturePrimary = new Texture(fileName, true);
            fileName = DataTable.getFileName(21, ".bin");
            textureSecondary = new Texture(fileName, true);
            figures = new Figure[DataTable.getRowCount(319)];

            for (int i = 0; i < figures.length; ++i) {
                loadFigure(i);
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Leaves an already loaded slot alone. Column 2 of table 319 gives the model table, and a
     * negative value or a table of type 4 loads nothing. Column 1 picks the texture: 20 is the
     * primary, 21 is the secondary, and any other value leaves the figure untextured.
     */
    private static void loadFigure(int index) {
        if (figures[index] == null) {
            int modelId;
            if ((modelId = DataTable.getValue(319, index, 2)) >= 0) {
                int type;
                if ((type = DataTable.getType(modelId)) != 4) {
                    String fileName = DataTable.getFileName(modelId, ".bin");

                    try {
                        figures[index] = new Figure(fileName);
                        int textureId;
                        if ((textureId = DataTable.getValue(319, index, 1)) == 20) {
                            figures[index].setTexture(texturePrimary);
                        } else if (textureId == 21) {
                            figures[index].setTexture(textureSecondary);
                        }
                    } catch (IOException e) {
                        ;
                    }

                    return;
                }

            }
        }
    }

    /**
     * Creates the Ragdoll only once, so repeated calls keep its state and just resize its view.
     */
    public final void setViewport(int x, int y, int width, int height) {
        this.screenX = x;
        this.screenY = y;
        this.viewWidth = width;
        this.viewHeight = height;
        if (this.ragdoll == null) {
            this.ragdoll = new Ragdoll();
        }

        this.ragdoll.setViewport(width, height);
        // The shared 3D objects are built only on the first call for any instance. Later calls
        // reuse them and only move the layout centre.
        if (g3d == null) {
            g3d = new Graphics3D();
            modelTrans = new AffineTrans();
            viewTrans = new AffineTrans();
            combinedTrans = new AffineTrans();
            camPos = new Vector3D();
            lookTarget = new Vector3D();
            // 4096 is 1.0 in the library's fixed-point vectors, so this is a unit up vector along
            // +Y.
            upVector = new Vector3D(0, 4096, 0);
            lightDirView = new Vector3D();
            light = new Light();
            light.setAmbientIntensity(1280);
            light.setParallelLightIntensity(4096);
            lightDir = new Vector3D();
            effect = new Effect3D();
            effect.setTransparency(true);
            effect.setLight(light);
            layout = new FigureLayout();
            layout.setAffineTrans(combinedTrans);
            layout.setPerspective(64, 32767, 576);
        }

        // Projection centre is the middle of the viewport. For example, x=0 and width=240 give a
        // centre x of 120.
        layout.setCenter(this.screenX + (width >> 1), this.screenY + (height >> 1));
        // Sprite frame table, four ints per frame, read by renderSprite.
        frameData = DataTable.getInts(318);
    }

    /**
     * Row preset of table 554 holds ambient, parallel intensity and a direction x, y, z. Each
     * value is multiplied by 4 by the shift. A table ambient of 100 therefore gives 1024 + 400 =
     * 1424. lightDir keeps the world-space direction, and bindRender turns it into view space
     * every frame.
     */
    public final void applyLighting(int preset) {
        int ambient = DataTable.getValue(554, preset, 0) << 2;
        int intensity = DataTable.getValue(554, preset, 1) << 2;
        lightDir.x = DataTable.getValue(554, preset, 2) << 2;
        lightDir.y = DataTable.getValue(554, preset, 3) << 2;
        lightDir.z = DataTable.getValue(554, preset, 4) << 2;
        // Normalises the direction so its length no longer depends on the table values.
        lightDir.unit();
        light.setAmbientIntensity(1024 + ambient);
        light.setParallelLightIntensity(intensity);
        light.setDirection(lightDir);
    }

    /**
     * Places the camera at the ragdoll's position, looking along its body Z axis. The axis is
     * shifted left by 2 to match the 4096-per-unit scale of the library's matrices.
     */
    public final void bindRender(Graphics graphics) {
        Vector3 position = this.ragdoll.pos;
        Vector3 forward = this.ragdoll.body.axisZ;
        camPos.set(position.x, position.y, position.z);
        lookTarget.set(forward.x << 2, forward.y << 2, forward.z << 2);
        viewTrans.setIdentity();
        viewTrans.lookAt(camPos, lookTarget, upVector);
        // The light direction is rotated by the 3x3 part of the new view matrix, so this must
        // follow lookAt. Each sum is shifted right by 12 to drop one 4096 factor. With an identity
        // view (m00 = 4096) and x = 4096, the result is 4096 * 4096 >> 12 = 4096.
        int x = lightDir.x;
        int y = lightDir.y;
        int z = lightDir.z;
        lightDirView.x = x * viewTrans.m00 + y * viewTrans.m01 + z * viewTrans.m02 >> 12;
        lightDirView.y = x * viewTrans.m10 + y * viewTrans.m11 + z * viewTrans.m12 >> 12;
        lightDirView.z = x * viewTrans.m20 + y * viewTrans.m21 + z * viewTrans.m22 >> 12;
        light.setParallelLightDirection(lightDirView);
        // Render calls are only valid between this bind and the release in releaseRender.
        g3d.bind(graphics);
    }

    /**
     * Passing a null light to the shared effect turns lighting off. Enabling it again reattaches
     * the same shared light, so earlier applyLighting settings are kept.
     */
    public final void setLightingEnabled(boolean enabled) {
        Effect3D target;
        Light source;
        if (enabled) {
            target = effect;
            source = light;
        } else {
            target = effect;
            source = null;
        }

        target.setLight(source);
    }

    public final void setTransparency(boolean enabled) {
        effect.setTransparency(enabled);
    }

    /**
     * Column 3 of table 319 names a bounds table: centre x, y, z in slots 0 to 2 and radius in
     * slot 3. A negative id skips the test and always draws. testHit returning -1 means the sphere
     * lies wholly outside every view plane.
     */
    public final void renderFigure(int index, Limb limb, Vector3 position) {
        int boundsId;
        // skip models whose bounding sphere lies outside the view
        if ((boundsId = DataTable.getValue(319, index, 3)) >= 0) {
            Vector3 center = new Vector3();
            int[] bounds;
            int radius = (bounds = DataTable.getInts(boundsId))[3];
            center.setFromArray(bounds, 0);
            if (this.ragdoll.testHit(center, radius, limb, position) == -1) {
                return;
            }
        }

        // Builds the model matrix: the columns are the limb's axes, scaled by 4 into library
        // units, and the translation is the world position.
        modelTrans.m00 = limb.axisX.x << 2;
        modelTrans.m01 = limb.axisY.x << 2;
        modelTrans.m02 = limb.axisZ.x << 2;
        modelTrans.m03 = position.x;
        modelTrans.m10 = limb.axisX.y << 2;
        modelTrans.m11 = limb.axisY.y << 2;
        modelTrans.m12 = limb.axisZ.y << 2;
        modelTrans.m13 = position.y;
        modelTrans.m20 = limb.axisX.z << 2;
        modelTrans.m21 = limb.axisY.z << 2;
        modelTrans.m22 = limb.axisZ.z << 2;
        modelTrans.m23 = position.z;
        // The combined transform is view times model. The layout is set again each call, because
        // renderSprite leaves it holding the view matrix alone.
        combinedTrans.set(viewTrans);
        combinedTrans.mul(modelTrans);
        layout.setAffineTrans(combinedTrans);
        Figure figure;
        if ((figure = figures[index]) != null) {
            g3d.renderFigure(figure, 0, 0, layout, effect);
        }

    }

    /**
     * Columns 2, 4, 1 and 5 of table 319 give the vertex table, face table, texture id and UV
     * table.
     */
    public final void renderPrimitives(int index, Limb limb, Vector3 position) {
        int vertexTable = DataTable.getValue(319, index, 2);
        int faceTable = DataTable.getValue(319, index, 4);
        int textureId = DataTable.getValue(319, index, 1);
        int uvTable = DataTable.getValue(319, index, 5);
        Texture texture = null;
        if (textureId == 20) {
            texture = texturePrimary;
        } else if (textureId == 21) {
            texture = textureSecondary;
        }

        int uvOut = 0;
        int[] vertices = DataTable.getInts(vertexTable);
        int[] faces = DataTable.getInts(faceTable);
        int[] uvs = DataTable.getInts(uvTable);
        int stride = DataTable.getColumnCount(vertexTable);
        // faces[0] is the face count. Each face then lists its corner count followed by vertex row
        // numbers. For example, [2, 3, 0, 1, 2, 3, 2, 3, 4] is two triangles. Every corner copies
        // x, y, z from the first three columns of its vertex row (row times stride). It also takes
        // the next two UV values in order, so the UV table must list one pair per corner in face
        // order.
        int faceCount = faces[0];
        int faceIndex = 1;
        int uvIndex = 0;
        int vertexOut = 0;
        int[] vertexCoords = vertexBuf;
        int[] textureCoords = uvBuf;

        for (int face = 0; face < faceCount; ++face) {
            int cornerCount = faces[faceIndex++];

            for (int corner = 0; corner < cornerCount; ++corner) {
                int offset = faces[faceIndex++] * stride;
                vertexCoords[vertexOut++] = vertices[offset + 0];
                vertexCoords[vertexOut++] = vertices[offset + 1];
                vertexCoords[vertexOut++] = vertices[offset + 2];
                // Shifting right by 10 turns stored UVs into texel units. For example, 8192
                // becomes 8.
                textureCoords[uvOut++] = uvs[uvIndex++] >> 10;
                textureCoords[uvOut++] = uvs[uvIndex++] >> 10;
            }
        }

        int[] normals = zeroBuf;
        int command = 50344032;
        // Same model and view composition as renderFigure, with no bounds test.
        modelTrans.m00 = limb.axisX.x << 2;
        modelTrans.m01 = limb.axisY.x << 2;
        modelTrans.m02 = limb.axisZ.x << 2;
        modelTrans.m03 = position.x;
        modelTrans.m10 = limb.axisX.y << 2;
        modelTrans.m11 = limb.axisY.y << 2;
        modelTrans.m12 = limb.axisZ.y << 2;
        modelTrans.m13 = position.y;
        modelTrans.m20 = limb.axisX.z << 2;
        modelTrans.m21 = limb.axisY.z << 2;
        modelTrans.m22 = limb.axisZ.z << 2;
        modelTrans.m23 = position.z;
        combinedTrans.set(viewTrans);
        combinedTrans.mul(modelTrans);
        layout.setAffineTrans(combinedTrans);
        g3d.renderPrimitives(texture, 0, 0, layout, effect, command, faceCount, vertexCoords, normals, textureCoords, normals);
    }

    /**
     * frameData keeps four ints per frame: texture id, u0, v0 and extent. The UV rectangle is
     * inclusive. Frame 2 reads offset 8, and with u0 = 32 and extent = 16 it gives u1 = 47. The
     * sprite is square, with both width and height set to size.
     */
    public final void renderSprite(int frame, int size, int x, int y, int z) {
        Texture texture = null;
        frame *= 4;
        int[] frames;
        int textureId = (frames = frameData)[0 + frame];
        int u0 = frames[1 + frame];
        int v0 = frames[2 + frame];
        int extent = frames[3 + frame];
        int u1 = u0 + (extent - 1);
        int v1 = v0 + (extent - 1);
        if (textureId == 20) {
            texture = texturePrimary;
        } else if (textureId == 21) {
            texture = textureSecondary;
        }

        int[] params;
        (params = polyBuf)[0] = size;
        params[1] = size;
        params[3] = u0;
        params[4] = v0;
        params[5] = u1;
        params[6] = v1;
        params[7] = 0;
        int[] spritePos;
        (spritePos = pointBuf)[0] = x;
        spritePos[1] = y;
        spritePos[2] = z;
        int[] normals = zeroBuf;
        // Command for a single textured point sprite; pointBuf holds its position, polyBuf its
        // size and UV rectangle.
        int command = 0x5001000 | 0x40;
        // Only the view transform is used, so x, y and z are world coordinates.
        layout.setAffineTrans(viewTrans);
        g3d.renderPrimitives(texture, 0, 0, layout, effect, command, 1, pointBuf, normals, polyBuf, normals);
    }

    public final void flushRender() {
        g3d.flush();
    }

    /**
     * Identical to releaseRender.
     */
    public final void endFrame(Graphics graphics) {
        this.releaseRender(graphics);
    }

    /**
     * Flushes pending drawing before releasing the Graphics that bindRender bound.
     */
    public final void releaseRender(Graphics graphics) {
        g3d.flush();
        g3d.release(graphics);
    }
}
