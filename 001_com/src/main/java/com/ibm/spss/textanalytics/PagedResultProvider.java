package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PagedResultProvider<T extends JSONable> {
	
	protected int ifirst;
	protected int icounter;
	
	public class PagedResultIteratorProvider<X> implements Iterator<X> {

		protected Iterator<X> iter;
		
		PagedResultIteratorProvider(Iterator<X> _iter) {
			this.iter = _iter;
		}
		
		public boolean hasNext() {
			
			if (icounter < result.getPerPage()) {
				if (iter.hasNext()) {
					return true;
				}
			}

			if (result.getLastPage() == -1) {
				
				// default is already put inside result
				// now we have to cope with the lastPage value
				while (iter.hasNext()) {
					iter.next();
					icounter++;
				}
				
				int totalItems = ifirst + icounter;
				int remainder = totalItems % result.getPerPage();;
				lastPage = PagedResult.lastPageNum(result.getPerPage(), totalItems);
			}
			
			return false;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public X next() {
			icounter++;
			return iter.next();
		}
	}
	
	PagedResult<T> result;
	
	// -1 until the remaining items have been counted
	private int lastPage = -1;
	
	public PagedResult<T> getPagedResult() {
		return result;
	}
	
	public PagedResultProvider(Iterator<T> iter, int perPage, int page, int providedlastPage) {
		icounter = 0;
		result = new PagedResult<T>(icounter,perPage,page,providedlastPage);
		
		PagedResultIteratorProvider<T> iterProvider = new PagedResultIteratorProvider<T>(iter);
		
		// calculate first item and advance iter to that
		// example page =1 perPage=3 first =0 last=2
		// example page =2 perPage=3 first =3 last=5   
		this.ifirst  = (page - 1)*perPage;
		
		for (int pos = 0; iter.hasNext() && pos < ifirst; pos++) {
			iter.next();
		}

		// get list
		List<T> list = new ArrayList<T>();
		for (;iterProvider.hasNext();) {
			T item = iterProvider.next();
			list.add(item);
		}
		result.setList(list);
		
		// the last page was not given: use the counted one
		if (providedlastPage == -1) {
			result.setLastPage(lastPage);
			// we can also adjust the total
			result.setTotalElem(icounter + ifirst);
		}
	}
}
