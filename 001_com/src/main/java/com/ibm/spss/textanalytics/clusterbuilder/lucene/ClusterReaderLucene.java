/*
 * Reads clusters back from a Lucene index kept in a "cluster" subdirectory of the storage path,
 * treating each index document as one cluster. open() must succeed before any query, because every
 * lookup uses the shared indexReader it sets, while close() tolerates a reader that was never
 * opened. Name lookups seek the exact "name" term and use the first document
 * LuceneUtils.nextLiveDoc yields, and internal-term lookups go through the "term" field. Every
 * path ends in createFromDoc, which rebuilds a ClusterInfo from stored fields and position-ordered
 * term vectors.
 */
package com.ibm.spss.textanalytics.clusterbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterReader;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.lucene.TermsEnumWrapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class ClusterReaderLucene extends StorageManagerLucene implements
		ClusterReader
{
	/**
	 * Stays null until open() succeeds; only close() checks for null, while getNbClusters and the
	 * iterator dereference it directly.
	 */
	private IndexReader indexReader = null;

	public ClusterReaderLucene(final String storagePath)
			throws StorageException
	{
		this.setStoragePath(storagePath);
	}

	@Override
	public void close() throws StorageException
	{
		try
		{
			if (indexReader != null) // not opened: no cluster index yet
				indexReader.close();

		} catch (final IOException e)
		{
			throw new StorageException("error while closing cluster");
		}
	}

	@Override
	public void open() throws StorageException
	{
		// The index sits under the storage path, so a storage path of "work" opens "work/cluster".
		final Path dirPath = Paths.get(this.getStoragePath(), "cluster");

		try
		{
			final Directory directory = FSDirectory.open(dirPath);
			indexReader = DirectoryReader.open(directory);

		} catch (final IOException e)
		{
			throw new StorageException("error while opening " + dirPath);
		}
	}

	@Override
	public int getNbClusters()
	{
		// numDocs counts live documents only, so deleted clusters are excluded here, unlike
		// maxDoc, which bounds the iterator.
		return indexReader.numDocs();
	}

	@Override
	public Iterator<ClusterInfo> getClusters() throws StorageException
	{
		return new StorageClusterIterator();
	}

	@Override
	public Iterator<String> getClusterNames() throws StorageException
	{
		final TermsEnum termsEnum;
		try
		{
			// getTerms gives null when no segment holds the "name" field, as in an empty index, so
			// an empty iterator is returned instead of wrapping null.
			final Terms terms = MultiTerms.getTerms(indexReader, "name");
			if (terms == null)
				return Collections.<String> emptyList().iterator();		
			termsEnum = terms.iterator();
			
		} catch (final IOException e)
		{
			throw new StorageException(e);
		}

		return new TermsEnumWrapper(termsEnum);
	}

	@Override
	public ClusterInfo getCluster(final String name) throws StorageException
	{
		try
		{
			final Terms terms = MultiTerms.getTerms(indexReader, "name");
			if (terms == null)
				return null;			
			final TermsEnum termsEnum = terms.iterator();
			// The seek matches the whole name exactly; an unknown name yields null rather than an
			// exception.
			if (!termsEnum.seekExact(new BytesRef(name)))
				return null;

			final PostingsEnum docsEnum = null;
			final PostingsEnum docs = termsEnum.postings(docsEnum);
			final int docId;
			// Only the first document nextLiveDoc returns for this name is used; NO_MORE_DOCS
			// means no cluster and becomes null.
			if ((docId = LuceneUtils.nextLiveDoc(docs, MultiBits.getLiveDocs(indexReader))) == PostingsEnum.NO_MORE_DOCS)
				return null;

			return createFromDoc(docId);
		} catch (final IOException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public Boolean getSaturation(final String name) throws StorageException
	{	    
		try
		{
			final Terms terms = MultiTerms.getTerms(indexReader, "name");
			if (terms == null)
				return null;
			final TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact(new BytesRef(name)))
				return null;

			final PostingsEnum docsEnum = null;
			final PostingsEnum docs = termsEnum.postings(docsEnum);
			final int docId;
			if ((docId = LuceneUtils.nextLiveDoc(docs, MultiBits.getLiveDocs(indexReader))) == PostingsEnum.NO_MORE_DOCS)
				return null;
			final Document doc = indexReader.document(docId);
			// parseBoolean gives false for a missing field or any text other than "true", so null
			// from this method only means the cluster was not found.
			return Boolean.parseBoolean(doc.get("saturated"));
		} catch (final IOException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public ClusterInfo getClusterForInternalTerm(final String term)
			throws StorageException
	{
		try
		{
			// The postings enum is null when the term is absent, which the loop guard checks, so
			// the result stays null.
			final PostingsEnum postingsEnum = MultiTerms.getTermPostingsEnum(
					indexReader, "term", new BytesRef(term));
			final Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			int docId = -1;
			int i = 0;
			ClusterInfo cluster = null;
			while (postingsEnum != null
					&& (docId = LuceneUtils.nextLiveDoc(postingsEnum, liveDocs)) != PostingsEnum.NO_MORE_DOCS)
			{
				// The assertion expects one cluster per internal term; with assertions off, the
				// last matching document wins.
				assert cluster == null;
				cluster = createFromDoc(docId);
			}
			return cluster;

		} catch (final IOException e)
		{
			throw new StorageException(e);
		}
	}

	private ClusterInfo createFromDoc(final int docId) throws StorageException
	{
		final ClusterInfo cluster = new ClusterInfo();

		try
		{
			final Document doc = indexReader.document(docId);
			cluster.setName(doc.get("name"));
			cluster.setId(doc.get("id"));
			// A missing or non-numeric threshold makes parseInt throw NumberFormatException, which
			// the IOException handler does not wrap.
			cluster.setThreshold(Integer.parseInt(doc.get("threshold")));
			cluster.setSaturated(Boolean.parseBoolean(doc.get("saturated")));
			final List<String> termList = new ArrayList<String>();
			// termList is filled only while the "term" field is handled; "type" and "nbOcc" read
			// termList by index i, so they need "term" to come earlier in listFields and to have
			// at least as many positions.
			for (final String fieldName : CLUSTER_INDEX.listFields)
			{
				final Terms luceneTerms = indexReader.getTermVector(docId,
						fieldName);
				if (luceneTerms != null)
				{
					// Term vectors list terms alphabetically, not in order, so each position is
					// mapped back to its text to rebuild the stored sequence.
					final Map<Integer, String> position2term = new HashMap<Integer, String>();
					final List<Integer> positions = new ArrayList<Integer>();
					final TermsEnum termsEnum = luceneTerms.iterator();
					BytesRef term;
					PostingsEnum docsAndPositions = null;
					while ((term = termsEnum.next()) != null)
					{
						docsAndPositions = termsEnum.postings(docsAndPositions);
						// A term vector covers one document, so a single nextDoc positions the
						// enum before reading positions.
						docsAndPositions.nextDoc();
						for (int i = 0; i < docsAndPositions.freq(); i++)
						{
							final int position = docsAndPositions.nextPosition();
							position2term.put(position, term.utf8ToString());
							positions.add(position);
						}
					}
					// Sorting is descending: positions 0, 1, 2 holding a, b, c are read as c, b,
					// a, and every field is reversed the same way, so index i pairs matching
					// entries.
					Collections.sort(positions, Collections.reverseOrder());
					for (int i = 0; i < positions.size(); i++)
					{
						final String item = position2term.get(positions.get(i));
						if (fieldName.equals("term"))
						{
							termList.add(item);
						} else if (fieldName.equals("type"))
						{
							cluster.setTermType(termList.get(i), item);
						} else if (fieldName.equals("nbOcc"))
						{
							cluster.setTermNbOcc(termList.get(i),
									Integer.parseInt(item));
						} else if (fieldName.equals("ilinksrcterm"))
						{
							cluster.addInternalLinkSourceTerm(item);
						} else if (fieldName.equals("ilinktrgterm"))
						{
							cluster.addInternalLinkTargetTerm(item);
						} else if (fieldName.equals("ilinkvalue"))
						{
							cluster.addInternalLinkValue(item);
						} else if (fieldName.equals("elinktrgclustername"))
						{
							cluster.addExternalLinkTargetClusterName(item);
						} else if (fieldName.equals("elinkvalue"))
						{
							cluster.addExternalLinkValue(item);
						} else if (fieldName.equals("elinktrgterm"))
						{
							cluster.addExternalLinkTargetTerm(item);
						} else if (fieldName.equals("elinksrcterm"))
						{
							cluster.addExternalLinkSourceTerm(item);
						}
					}
				}
			}

		} catch (final IOException e)
		{
			throw new StorageException(e);
		}

		return cluster;
	}

	private class StorageClusterIterator implements Iterator<ClusterInfo>
	{

		protected int docId = 0;
		Bits liveDocs = null;

		StorageClusterIterator() throws StorageException
		{
			// A null liveDocs means the index has no deletions, and hasNext then skips nothing.
			liveDocs = MultiBits.getLiveDocs(indexReader);
		}

		@Override
		public boolean hasNext()
		{
			// skip deleted documents
			while (liveDocs != null && docId < indexReader.maxDoc() && !liveDocs.get(docId))
				docId++;

			// Only hasNext skips deleted documents, so next must follow hasNext to avoid reading a
			// deleted docId.
			return docId < indexReader.maxDoc();
		}

		@Override
		public ClusterInfo next()
		{
			ClusterInfo storageCluster = null;
			try
			{
				storageCluster = createFromDoc(docId);

			} catch (final StorageException e)
			{
				// On failure the error is printed and null returned, yet docId still advances, so
				// iteration continues.
				e.printStackTrace();
			}
			docId++;

			return storageCluster;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

}
