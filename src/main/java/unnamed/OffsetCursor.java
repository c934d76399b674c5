package unnamed;

/**
 * Sprite widget with margins: offsets[0] top, [1] bottom, [2] right, [3] left. Top and bottom
 * default to 2.
 */
final class OffsetCursor implements Widget
{
   private int index;
   private GameScreen game;
   int[] offsets = new int[4];
    
   public OffsetCursor(GameScreen game, int index)
   {
      this.game   = game;
      this.index  = index;
      offsets[0]  = 2;
      offsets[1]  = 2;
      offsets[2]  = 0;
      offsets[3]  = 0;
   }
   
   public final void layout()
   {
      game.loadImage(index, false);
   }

   public final int measureHeight(int i)
   {
      return i; 
   }

   public final void setBounds(int x, int y)
   {
      // Sprite is placed inside the left and top margins.
      x = x + offsets[3];
      y = y + offsets[0];
      game.moveSprite(index, x, y);
   }

   public final void paint()
   {
      game.releaseImage(index);
   }

   /**
    * i must be 0 to 3.
    */
   public final int measureWidth(int i)
   {
      return offsets[i];
   }
   
   public final void setOffset(int i, int o)
   {
      offsets[i] = o;
   }
   
   /**
    * Sprite width plus left and right margins.
    */
   public final int getIndex()
   {
      int width = game.getSpriteWidth(index);
      width = width + offsets[3];
      width = width + offsets[2];
      return width;
   }
   
   public final int getSize()
   {
      int height = game.getSpriteHeight(index);
      height = height + offsets[0];
      height = height + offsets[1];
      return height;
   }
}
