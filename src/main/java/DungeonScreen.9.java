/*
 * Draws a 128x33 status bar at the top of a game canvas, plus a reusable framed rounded box.
 * paintPanel repaints only when needsRedraw is set, or when pageIndex or spriteData[2] force a
 * repaint. When pageIndex is -1 it shows the level, an experience percentage, two proportional
 * bars and a one-character marker; otherwise it shows up to two lines of the message picked by
 * pageIndex and elapsed. The figures read imageData, so imageData[1] must be at least 1 to index
 * levelTable, and imageData[3] and imageData[5] must be nonzero before the bar widths are divided.
 */
import java.io.IOException;

/**
 * needsRedraw starts true, so the first call draws. paintPanel clears it after every draw, so
 * other code must set it to ask for the next repaint.
 */
public final class DungeonScreen extends GameCanvas {
	// 图片名
	private String[] imageNames = {"", "f2.png"};
	private boolean active;
	private boolean canMoveDown;
	private short counter;
	// 消息文字表（行=pageIndex，列=elapsed）
	private String[][] messages;
	// 当前消息行索引（-1=不显示消息，绘制等级与经验）
	private short pageIndex = -1;
	// 当前消息列索引（与pageIndex配合定位具体消息）
	private short elapsed = -1;
	// 消息文字显示起始位置
	private short textOffset;
	// 自起始位置起要显示的文字长度
	private short cameraOffsetY;
	// 界面刷新标记：true=需要重绘，false=保持当前界面
	public boolean needsRedraw = true;

	// 绘制顶部状态栏
	private final void paintPanel() throws IOException {
		// 刷新条件：需重绘 或 正在显示消息 或 spriteData[2] 为 16~19
		needsRedraw |= pageIndex != -1 || super.spriteData[2] == 16 || super.spriteData[2] == 17 || super.spriteData[2] == 18 || super.spriteData[2] == 19;

		// 需要刷新才执行绘制
		if (needsRedraw) {
			// 重置刷新标记
			needsRedraw = false;
			// 设置绘制区域：宽度128，高度33
			super.graphics.setClip(0, 0, 128, 33);
			// 设置绘制颜色：黑色
			super.graphics.setColor(0);
			// 填充矩形
			super.graphics.fillRect(0, 0, 128, 33);
			// 设置绘制颜色：浅米色
			super.graphics.setColor(13551525);
			// 填充圆角矩形（圆角半径32）
			super.graphics.fillRoundRect(0, 0, 128, 33, 32, 32);
			// 设置绘制颜色：黑色
			super.graphics.setColor(0);
			// 绘制左边圆
			super.graphics.drawArc(1, 1, 30, 30, 0, 360);
			// 设置区域：中部
			super.graphics.setClip(16, 0, 97, 33);
			// 绘制中间矩形边框
			super.graphics.drawRect(15, 1, 98, 30);
			// 设置区域：宽度16，右部
			super.graphics.setClip(112, 0, 16, 33);
			// 绘制右边圆
			super.graphics.drawArc(96, 1, 30, 30, 0, 360);
			// 无消息时绘制等级与经验
			if (pageIndex == -1) {
				// 绘制“等级”标签
				((GameCanvas) this).drawOutlinedText("等级", 32, 2, super.smallFont, 10066329, 0, 3);
				// 绘制“经验”标签
				((GameCanvas) this).drawOutlinedText("经验", 70, 2, super.smallFont, 10066329, 0, 3);
				// 绘制等级数字
				((GameCanvas) this).drawOutlinedText(new StringBuffer().append("").append(super.imageData[1]).toString(), 58, 4, super.smallFont, 10066329, 0, 3);
				// 计算经验百分比并绘制
				((GameCanvas) this).drawOutlinedText(new StringBuffer().append("").append((super.imageData[0] * 100) / levelTable[super.imageData[1] - 1][0]).append("%").toString(), 95, 4, super.smallFont, 10066329, 0, 3);
				// 绘制第一进度条
				if (getBoundary((byte) 1) > 0) {
					// 设置绘制区域：宽度128，高度34
					super.graphics.setClip(0, 0, 128, 34);
					// 设置画笔颜色：深灰色
					super.graphics.setColor(1118481);
					// 填充背景矩形
					super.graphics.fillRect(34, 17, 84, 7);
					// 设置绘制颜色：蓝色
					super.graphics.setColor(50, 119, 242);
					// 宽度按比例计算，最多82
					if ((super.imageData[2] * 82) / super.imageData[3] < 83) {
						// 按比例绘制
						super.graphics.fillRect(35, 18, (super.imageData[2] * 82) / super.imageData[3], 5);
					} else {
						// 绘制满条
						super.graphics.fillRect(35, 18, 82, 5);
					}
				}
				// 绘制第二进度条
				if (getBoundary((byte) 2) > 0) {
					// 设置绘制区域：宽度128，高度34
					super.graphics.setClip(0, 0, 128, 34);
					// 设置画笔颜色：深灰色
					super.graphics.setColor(1118481);
					// 填充背景矩形
					super.graphics.fillRect(34, 25, 84, 4);
					// 设置绘制颜色：橙色
					super.graphics.setColor(255, 102, 15);
					// 宽度按比例计算，最多82
					if ((super.imageData[4] * 82) / super.imageData[5] < 83) {
						// 按比例绘制
						super.graphics.fillRect(35, 26, (super.imageData[4] * 82) / super.imageData[5], 2);
					} else {
						// 绘制满条
						super.graphics.fillRect(35, 26, 82, 2);
					}
				}
				// 绘制特性
				if (super.spriteData[7] == -27) {
					// At most one marker is drawn, chosen by spriteData[7] from -27 to -30, and it
					// appears only when the matching bufferData slot equals 1. For example,
					// spriteData[7] of -28 with bufferData[1] of 1 draws the second character.
					if (super.bufferData[0] == 1) {
						((GameCanvas) this).drawOutlinedText("震", 8, 9, super.largeFont, -1048576, 0, 5);
					}
				} else if (super.spriteData[7] == -28) {
					if (super.bufferData[1] == 1) {
						((GameCanvas) this).drawOutlinedText("绝", 8, 9, super.largeFont, -4096, 0, 5);
					}
				} else if (super.spriteData[7] == -29) {
					if (super.bufferData[2] == 1) {
						((GameCanvas) this).drawOutlinedText("咆", 8, 9, super.largeFont, 1048320, 0, 5);
					}
				} else if (super.spriteData[7] == -30 && super.bufferData[3] == 1) {
					((GameCanvas) this).drawOutlinedText("天", 8, 9, super.largeFont, 4095, 0, 5);
				}

			} else {

				// Widens the clip back to the whole panel, because drawing the frame left it on
				// the right-hand strip only.
				super.graphics.setClip(0, 0, 128, 33);
				// 消息文字最多分两行显示，每行最多6个字符
				short charIndex = 0;
				// The first line ends at most 6 characters past textOffset. With textOffset 0 and
				// cameraOffsetY 10, endPos is 6.
				int endPos = (short) (textOffset + (cameraOffsetY > 6 ? (short) 6 : cameraOffsetY));
				short startPos = textOffset;
				// Stops after two lines or once the remaining length is used up. With
				// cameraOffsetY 0, endPos equals startPos and nothing is drawn.
				while ((endPos = (short) endPos) > startPos && charIndex < 2) {
					((GameCanvas) this).drawOutlinedText(messages[pageIndex][elapsed].substring(startPos, endPos), 43, 3 + (super.smallFont.getHeight() + 1) * charIndex, super.smallFont, 10656379, 3420432, 2);
					// Each further line is drawn one font height plus one pixel lower than the
					// previous one.
					++charIndex;
					startPos = (short) endPos;
					// Adds the lesser of 6 and the characters still left. For cameraOffsetY 10 the
					// second line spans 6 to 10. For cameraOffsetY 3 the step is -3, so endPos
					// drops below startPos and the loop ends after one line.
					endPos += cameraOffsetY - 6 * charIndex > 6 ? 6 : cameraOffsetY - 6 * charIndex;
				}
			}
		}
	}

	// 绘制带边框的圆角面板
	private final void drawRoundedBox(int x, int y, int w, int h) {
		// 设置绘制区域
		super.graphics.setClip(x, y, w, h);
		// 填充底色
		super.graphics.setColor(13748393);
		// Fills the background, then draws three nested outlines, each inset further with a
		// smaller corner arc, in grey, black and grey to give a bevelled border.
		super.graphics.fillRoundRect(x, y, w, h, 6, 6);
		super.graphics.setColor(8222316);
		super.graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
		super.graphics.setColor(0);
		super.graphics.drawRoundRect(x + 1, y + 2, w - 4, h - 4, 4, 4);
		super.graphics.setColor(8222316);
		super.graphics.drawRoundRect(x + 2, y + 3, w - 6, h - 6, 3, 3);
	}
}
