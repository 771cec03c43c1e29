/*
 * Holds an ordered, growable list of entities and paints the visible ones inside a translated,
 * clipped viewport. Painting runs from the last index down to 0, so lower indices are drawn later
 * and appear on top.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteGroup
{
    public int count;
    private Entity[] items = new Entity[5];
    private int offsetX;
    private int offsetY;
    private int clipWidth;
    private int clipHeight;

    public SpriteGroup()
    {
        // The default viewport has no offset and an effectively unlimited clip.
        setViewport(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public final void add(Entity entity)
    {
        insertAt(entity, this.count);
    }

    public final void insert(Entity entity, int index)
    {
        insertAt(entity, index);
    }

    public final Entity get(int index)
    {
        return items[index];
    }

    public final void remove(Entity entity)
    {
        removeItem(entity);
    }

    public final void paint(Graphics g)
    {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();

        g.translate(offsetX, offsetY);
        // The viewport clip is intersected with the caller's clip; both the offset and the
        // original clip are restored afterwards.
        g.clipRect(0, 0, clipWidth, clipHeight);

        Entity item = null;
        int i = count;
        while (--i >= 0)
        {
            if ((item = items[i]).visible)
            {
                item.draw(g);
            }

        }
        g.translate(-offsetX, -offsetY);

        g.setClip(oldX, oldY, oldW, oldH);
    }

    public final void setViewport(int x, int y, int width, int height)
    {
        if (width >= 0 && height >= 0)
        {
            this.offsetX = x;
            this.offsetY = y;
            this.clipWidth = width;
            this.clipHeight = height;
            return;
        }

        throw new IllegalArgumentException();
    }

    private void insertAt(Entity entity, int index)
    {
        // index must be between 0 and count, and entries from index on move one slot right. A full
        // array grows by 4, so 5 slots become 9.
        if (count == items.length)
        {
            Entity[] grown = new Entity[count + 4];

            System.arraycopy(items, 0, grown, 0, count);

            System.arraycopy(items, index, grown, index + 1, count - index);

            items = grown;
        } else
        {
            System.arraycopy(items, index, items, index + 1, count - index);
        }

        items[index] = entity;
        count++;
    }

    private void removeItem(Entity entity)
    {
        if (entity == null)
        {
            throw new NullPointerException();
        }

        int i = this.count;

        // Scanning backwards removes every occurrence, and each shift only moves entries already
        // checked; an entity not in the list leaves it unchanged.
        while (--i >= 0)
        {
            if (items[i] == entity)
            {
                removeAt(i);
            }

        }
    }

    private void removeAt(int index)
    {
        System.arraycopy(items, index + 1, items, index, count - index - 1);

        items[--count] = null;
    }
}
