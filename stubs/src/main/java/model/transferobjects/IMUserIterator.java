// Stand-in for the host application's data model: an iterator of users over user rows.
package model.transferobjects;

import java.util.Collection;
import java.util.Iterator;

import model.interfaces.UserData;

/** Gives an IMUser for each UserData of the collection, in its order. */
public class IMUserIterator implements Iterator<IMUser> {

	private final Iterator<?> rows;

	public IMUserIterator(Collection<?> users) {
		rows = users.iterator();
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public IMUser next() {
		return new IMUser((UserData) rows.next());
	}
}
