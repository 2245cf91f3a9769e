/*
 * Holds fixed text tables: a three-line message for each of four characters, the four character
 * names, and the rules, controls and about lines. Unused message lines are empty strings.
 */
package moe;

/**
 * 存储游戏中的文本
 * do-仅仅存了游戏中的需要的String而已-a
 * Stores Game Text
 */
public final class GameText {

	/**
	 * 每个角色的消息
	 * Message per character
	 */
	public final static String[][] messages = {
		{
			"可以选择小野茜了!",
			"",
			""
		},
		{
			"可以选择清水枫了!",
			"",
			""
		},
		{
			"可以选择青山小百合了!",
			"",
			""
		},
		{
			"理绪及其他队员",
			"成功地实现了触击本垒打!",
			""
		}
	};

	/**
	 * 每个角色的名称
	 * Names per character
	 */
	public final static String[] characterNames = {
		"夏目理绪",
		"小野茜",
		"清水枫",
		"青山小百合"
	};

	/**
	 * 规则文本
	 * Rules Text
	 */
	
	public final static String[] rulesText;
	
	static {
		// Filled in a static initializer. Each entry is one short line of text, split mid-sentence
		// where needed, and empty strings space out the rules, controls and about sections.
		rulesText = new String[] {
				"规则",
				"",
				"游戏为10球制。",
				"如果接到投手投出的球，",
				"未能实现本垒打的话，",
				"那么，球数将减少。",
				"球数为0时，游戏结束。",
				"请在有限的球数中",
				"尽量打出更多本垒打吧。",
				"",
				"",
				"游戏中的操作方法",
				"",
				"数字键1：向左上挥击",
				"数字键2：向上挥击",
				"数字键3：向右上挥击",
				"数字键4：向左挥击",
				"数字键5或确定键：",
				" 向中央挥击",
				"数字键6：向右挥击",
				"数字键7：向左下挥击",
				"数字键8：向下挥击",
				"数字键9：向右下挥击",
				"*键：打击,触击",				
				"",
				"",
				"关于",
				"",
				"版本：1.0.0",
				"BuildNO.1",
				"语言：简体中文",
				"详情：www.publisher.example",
				"客户服务：",
				"请发信至",
				"cs@publisher.example",
				"或致电",
				"010-12345678",
				"",
				"",				
				""						
		};
		
	}
}
