package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map, read from /map/NAME.map, a plain text file with one entry a line:
 * <pre>
 * tiles W H IMAGE      tile size in pixels and the tile image /map/IMAGE.png (tiles side by side)
 * size COLUMNS ROWS
 * lower                then ROWS lines of COLUMNS tile numbers, -1 for none: drawn under the sprites
 * upper                the same, drawn over the sprites
 * walk                 then ROWS lines of COLUMNS characters: '.' open, '#' blocked
 * </pre>
 */
public class Stage {
    public int columns, rows;
    public int tileWidth = 16, tileHeight = 16;
    public int pixelWidth, pixelHeight;
    int viewWidth, viewHeight;
    int cameraX, cameraY;
    int[][] lower, upper;
    boolean[][] walkable;
    Image tiles;

    public Stage(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /** Loads the map; resetCamera puts the view at the top left. */
    public void load(String name, boolean resetCamera) {
        try {
            String[] lines = GameUtil.split(GameUtil.readText("/map/" + name + ".map"), '\n');
            int i = 0;
            while (i < lines.length) {
                String[] w = Sprite2.words(lines[i++]);
                if (w.length == 0 || w[0].startsWith("#")) {
                    continue;
                }
                if (w[0].equals("tiles")) {
                    tileWidth = Integer.parseInt(w[1]);
                    tileHeight = Integer.parseInt(w[2]);
                    tiles = GameUtil.loadImage("/map/" + w[3] + ".png");
                } else if (w[0].equals("size")) {
                    columns = Integer.parseInt(w[1]);
                    rows = Integer.parseInt(w[2]);
                    lower = new int[rows][columns];
                    upper = new int[rows][columns];
                    walkable = new boolean[rows][columns];
                } else if (w[0].equals("lower") || w[0].equals("upper")) {
                    int[][] layer = w[0].equals("lower") ? lower : upper;
                    for (int r = 0; r < rows; r++) {
                        String[] cells = Sprite2.words(lines[i++]);
                        for (int col = 0; col < columns; col++) {
                            layer[r][col] = Integer.parseInt(cells[col]);
                        }
                    }
                } else if (w[0].equals("walk")) {
                    for (int r = 0; r < rows; r++) {
                        String line = lines[i++];
                        for (int col = 0; col < columns; col++) {
                            walkable[r][col] = col < line.length() && line.charAt(col) == '.';
                        }
                    }
                }
            }
            pixelWidth = columns * tileWidth;
            pixelHeight = rows * tileHeight;
            if (resetCamera) {
                setCamera(0, 0);
            }
        } catch (Exception e) {
            System.out.println("Cannot load map " + name + ": " + e);
        }
    }

    public boolean isWalkable(int tx, int ty) {
        return tx >= 0 && ty >= 0 && tx < columns && ty < rows && walkable[ty][tx];
    }

    /** Opens or closes a tile. */
    public void setTile(int tx, int ty, boolean open) {
        if (tx >= 0 && ty >= 0 && tx < columns && ty < rows) {
            walkable[ty][tx] = open;
        }
    }

    /** The top left of the view, in map pixels. */
    public void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public void drawLower(Graphics g, int offsetX, int offsetY) {
        drawLayer(g, lower, offsetX, offsetY);
    }

    public void drawUpper(Graphics g, int offsetX, int offsetY) {
        drawLayer(g, upper, offsetX, offsetY);
    }

    void drawLayer(Graphics g, int[][] layer, int offsetX, int offsetY) {
        if (layer == null) {
            return;
        }
        DrawUtil.resetClip(g);
        int firstCol = Math.max(0, cameraX / tileWidth);
        int firstRow = Math.max(0, cameraY / tileHeight);
        int lastCol = Math.min(columns - 1, (cameraX + viewWidth) / tileWidth);
        int lastRow = Math.min(rows - 1, (cameraY + viewHeight) / tileHeight);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int tile = layer[r][col];
                if (tile >= 0) {
                    GameUtil.drawFrame(g, tiles, tile, tileWidth, tileHeight, 0,
                            col * tileWidth - cameraX + offsetX, r * tileHeight - cameraY + offsetY);
                }
            }
        }
    }
}
