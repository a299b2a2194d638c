/*
 * Manual check that prints a sample SELECT, which carries an inline block comment and an @{1}
 * placeholder, and then the result of SqlTables.parseTable on it.
 */
package scouter.server.core.sqltable;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;

import scouter.server.core.SqlTables;

public class Test {
	public static void main(String[] args) throws JSQLParserException {
		new CCJSqlParserManager();
		
		String sql="SELECT /* line.b612.domain.sticker.StickerCategoryStickerRepository.findStickerIdByCategoryIdOrderByOrderz */\n" + 
				"                        stickerId\n" + 
				"                FROM\n" + 
				"                        sticker_category_sticker\n" + 
				"                WHERE\n" + 
				"                        categoryId = @{1}\n" + 
				"                ORDER BY\n" + 
				"                        orderz DESC";
		
		System.out.println(sql);
		System.out.println(SqlTables.parseTable(sql));
	}
}
