/*
 * Groups list entries into titled sections and maps one flat list position to a section and row.
 * getItem and getIndexPath walk the sections, counting rows until they reach the position, so each
 * lookup takes time linear in that position. Empty sections take up no positions.
 */
package com.evsano;

import java.util.ArrayList;
import java.util.List;

public class ListSectionManager
{
	public static class ListSection
	{
		private List<Object> m_items;
		private String m_title;
		
		private Object m_tag;
		
		public Object getTag()
		{
			return m_tag;
		}


		public void setTag(Object tag)
		{
			this.m_tag = tag;
		}


		public ListSection()
		{
			m_items = new ArrayList<Object>();
		}
		
		public ListSection(String title)
		{
			m_items = new ArrayList<Object>();
			m_title = title;
		}
		
		public int numItems()
		{
			return m_items.size();
		}
		
		public Object get(int row)
		{
			return m_items.get(row);
		}
		
		public String getTitle()
		{
			return m_title;
		}
		
		public void setTitle(String title)
		{
			m_title = title;
		}
		
		/**
		 * The given list itself is stored, not a copy, so later changes to it show through and
		 * addItem appends to it.
		 */
		public void setItems(@SuppressWarnings("rawtypes") List items)
		{
			m_items = items;
		}
		
		public void addItem(Object item)
		{
			m_items.add(item);
		}
	}
	
	private List<ListSection> m_sections;

	public ListSectionManager()
	{
		m_sections = new ArrayList<ListSection>();
	}
	
	/**
	 * For example, with sections of 2, 0 and 3 items, pos 3 skips 2 rows in section 0 and 0 rows
	 * in section 1 and returns section 2, row 1. A negative pos, or one of at least the total
	 * count, returns null.
	 */
	public Object getItem(int pos)
	{
		int totRows = 0;
		for (int i = 0; i < m_sections.size(); i++)
		{
			ListSection section = m_sections.get(i);
			for (int r = 0; r < section.numItems(); r++)
			{
				if (totRows == pos)
				{
					return section.get(r);
				}
				
				totRows++;
			}
		}
		
		return null;
	}
	
	//torna la nuova sezione
	public ListSection addSection()
	{
		ListSection section = new ListSection();
		m_sections.add(section);
		return section;
	}
	
	public void addSection(ListSection section)
	{
		m_sections.add(section);
	}
	
	public static class ListIndexPath
	{
		public int section;
		public int row;
		
		public ListIndexPath(int section, int row)
		{
			this.section = section;
			this.row = row;
		}
	}
	
	/**
	 * Uses the same walk as getItem, but returns the section and row indexes.
	 */
	public ListIndexPath getIndexPath(int pos)
	{
		int totRows = 0;
		for (int i = 0; i < m_sections.size(); i++)
		{
			ListSection section = m_sections.get(i);
			for (int r = 0; r < section.numItems(); r++)
			{
				if (totRows == pos)
				{
					return new ListIndexPath(i, r);
				}
				
				totRows++;
			}
		}
		
		return null;
	}
	
	/**
	 * position must be below getNumItems(). Otherwise getIndexPath returns null and this method
	 * and the ones below throw NullPointerException.
	 */
	public int getSectionNum(int position)
	{
		return getIndexPath(position).section;
	}
	
	public ListSection getSection(int sectionNum)
	{
		return m_sections.get(sectionNum);
	}
	
	public ListSection getSectionFromPosition(int position)
	{
		ListIndexPath path = getIndexPath(position);
		return m_sections.get(path.section);
	}
	
	public int getRowNum(int position)
	{
		return getIndexPath(position).row;
	}
	
	/**
	 * Total row count across all sections, which is the valid range for the position lookups.
	 */
	public int getNumItems()
	{
		int totRows = 0;
		
		for (ListSection s : m_sections)
			totRows += s.numItems();
		
		return totRows;
	}
}
