package unnamed;

/** An entry of a map's encounter table: an enemy, its level (-1 its own) and its weight. */
public class Item {
    public NpcData enemy;
    public int level;
    public int weight;
    public MapSpawnData template;

    public Item(int enemyId, int level, int weight) {
        enemy = GameCanvas.findEnemy(enemyId);
        this.weight = weight;
        if (enemy != null) {
            template = GameCanvas.findDrop(enemy.dropRate);
        }
        setLevel(level);
    }

    public void setLevel(int level) {
        this.level = level < 0 && enemy != null ? enemy.level : level;
    }
}
