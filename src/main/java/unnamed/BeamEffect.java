/*
 * A sprite drawn one of two ways depending on state. State 2 draws a unit image from the stage
 * using the stored timer and spriteIndex. State 3 draws through a tile set's actor drawing. Other
 * states, and invisible sprites, draw nothing.
 */
package unnamed;

public final class BeamEffect extends Sprite {

	int spriteIndex;

	public BeamEffect(GameState scene, short type, int hp, byte state) {
		super(scene, type);
		this.step = 2;
		this.state = state;
		// hp is kept as timer, which state 2 passes to drawUnitImage.
		this.timer = hp;
	}

	@Override
	public void paint(Renderer renderer, int offsetX, int offsetY) {
		if (this.visible) {
			switch (this.state) {
			case 2:
				this.stage.drawUnitImage(renderer, this, this.timer, posX + offsetX, posY + offsetY, spriteIndex, true);
				break;
			case 3:
				if (this.stage.sceneId == 3 || this.stage.sceneId == 4) {
					this.stage.tileMapAlt.tileSet.drawActor(renderer, this, posX + offsetX, posY + offsetY);
				} else {
					this.stage.tileMap.tileSet.drawActor(renderer, this, posX + offsetX, posY + offsetY);
				}
				break;
			}
		}
	}

}
