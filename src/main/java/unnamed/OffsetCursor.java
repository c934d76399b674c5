/*
 * Draws one sprite image shifted right by the left margin and down by the top margin, and reports
 * its size as the sprite's size plus both margins on each axis. layout loads the image and dispose
 * releases it, so layout must run before draw or the size queries. Keys pass through unchanged, so
 * this widget never consumes input.
 */
package unnamed;

/**
 * Sprite widget with margins: margins[0] top, [1] bottom, [2] right, [3] left. Top and bottom
 * default to 2.
 */
final class OffsetCursor implements Widget
{
   private int spriteId;
   private GameScreen game;
   int[] margins = new int[4];
    
   public OffsetCursor(GameScreen game, int spriteId)
   {
      this.game   = game;
      this.spriteId  = spriteId;
      margins[0]  = 2;
      margins[1]  = 2;
      margins[2]  = 0;
      margins[3]  = 0;
   }
   
   public final void layout()
   {
      game.loadImage(spriteId, false);
   }

   public final int handleKeys(int keys)
   {
      return keys; 
   }

   public final void draw(int x, int y)
   {
      x = x + margins[3];
      y = y + margins[0];
      game.drawSprite(spriteId, x, y);
   }

   public final void dispose()
   {
      game.releaseImage(spriteId);
   }

   /**
    * side must be 0 to 3.
    */
   public final int getMargin(int side)
   {
      return margins[side];
   }
   
   public final void setMargin(int side, int value)
   {
      margins[side] = value;
   }
   
   /**
    * Example: a 16-pixel-wide sprite with left margin 0 and right margin 0 gives 16; with the
    * default top and bottom margins of 2, a 16-pixel-high sprite reports 20.
    */
   public final int getWidth()
   {
      int width = game.getSpriteWidth(spriteId);
      width = width + margins[3];
      width = width + margins[2];
      return width;
   }
   
   public final int getHeight()
   {
      int height = game.getSpriteHeight(spriteId);
      height = height + margins[0];
      height = height + margins[1];
      return height;
   }
}
