/*
 * Keeps one Lucene document per cluster in the "cluster" subfolder of the storage path. open must
 * run before any other call: it builds the IndexWriter and the per-field analyzers that makeDoc
 * later fills with list values. The name, id, threshold and saturated fields are stored as exact
 * keyword strings. The per-term lists are tokenized by ListAnalyzer instances. Each write, update
 * and delete commits at once, and close releases the writer.
 */
package com.ibm.spss.textanalytics.clusterbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterWriter;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class ClusterWriterLucene extends StorageManagerLucene implements
		ClusterWriter
{
	/**
	 * Shared between open and makeDoc: makeDoc looks up each list field's ListAnalyzer here, so
	 * calling it before open finds no entry.
	 */
	Map<String, Analyzer> analyzerPerField = new HashMap<String, Analyzer>();
	private IndexWriter writer = null;
	private PerFieldAnalyzerWrapper analyzerWrapper;

	/**
	 * Only records the path; no index is touched until open.
	 */
	public ClusterWriterLucene(final String storagePath) throws StorageException
	{
		this.setStoragePath(storagePath);
	}

	@Override
	public void open() throws StorageException
	{
		// CREATE makes a new index in the folder, replacing any index already there; callers that
		// must keep existing clusters pass APPEND or CREATE_OR_APPEND instead.
		open(IndexWriterConfig.OpenMode.CREATE);
	}

	@Override
	public void open(final IndexWriterConfig.OpenMode openMode) throws StorageException
	{
		try
		{
			final Path dirPath = Paths.get(this.getStoragePath(), "cluster");
			final Directory dir = FSDirectory.open(dirPath);
			// Keyword analyzers keep each scalar value as a single token, so Term lookups on name
			// or id match the whole string exactly.
			analyzerPerField.put("name", new KeywordAnalyzer());
			analyzerPerField.put("id", new KeywordAnalyzer());
			analyzerPerField.put("threshold", new KeywordAnalyzer());
			analyzerPerField.put("saturated", new KeywordAnalyzer());
			// Each list field gets its own ListAnalyzer instance, so setting values for one field
			// does not replace those of another.
			for (final String fieldName : CLUSTER_INDEX.listFields)
				analyzerPerField.put(fieldName, new ListAnalyzer());
			// Fields without an entry in the map fall back to a keyword analyzer.
			analyzerWrapper = new PerFieldAnalyzerWrapper(
					new KeywordAnalyzer(), analyzerPerField);
			final IndexWriterConfig iwc = new IndexWriterConfig(analyzerWrapper);
			iwc.setOpenMode(openMode);
			iwc.setMergePolicy(new LogByteSizeMergePolicy());
			writer = new IndexWriter(dir, iwc);

		} catch (final IOException e)
		{
			throw new StorageException("Storage exception: " + e);
		}
	}

	@Override
	public void close() throws StorageException
	{
		// Does nothing if open was never called; the writer is not reset afterwards.
		if (writer != null)
			try
			{
				writer.close();

			} catch (final IOException e)
			{
				throw new StorageException("Unable to close store:" + e);
			}
	}

	private Document makeDoc(final ClusterInfo cluster)
	{
		final Document doc = new Document();
		doc.add(new StringField("name", cluster.getName(), Field.Store.YES));
		// A missing id is indexed as an empty string, so updateById or deleteById with "" matches
		// every cluster saved without an id.
		final String clusterId = cluster.getId() == null ? "" : cluster.getId();
		doc.add(new StringField("id", clusterId, Field.Store.YES));
		// Threshold and saturation are stored as text, for example 5 becomes "5" and true becomes
		// "true".
		final String clusterThreshold = Integer
				.toString(cluster.getThreshold());
		doc.add(new StringField("threshold", clusterThreshold, Field.Store.YES));
		final String saturated = Boolean.toString(cluster.isSaturated());
		doc.add(new StringField("saturated", saturated, Field.Store.YES));

		// List fields are stored, tokenized and indexed with positions, with term vectors and
		// positions kept, so the nth token of one list field can be paired with the nth token of
		// another.
		final FieldType listFieldType = new FieldType(TextField.TYPE_STORED);
		listFieldType
				.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		listFieldType.setStored(true);
		listFieldType.setTokenized(true);
		listFieldType.setStoreTermVectors(true);
		listFieldType.setStoreTermVectorPositions(true);

		// The terms are copied into a list once so that the type and nbOcc lists below follow the
		// same order; for terms [a, b] they become [type(a), type(b)] and, for example, ["3",
		// "1"].
		final List<String> termList = new ArrayList<String>(
				cluster.getTerms());
		for (final String fieldName : CLUSTER_INDEX.listFields)
		{
			final ListAnalyzer listAnalyzer = (ListAnalyzer) analyzerPerField
					.get(fieldName);
			List<String> fieldValues = null;
			if (fieldName.equals("term"))
				fieldValues = termList;
			else if (fieldName.equals("type"))
			{
				final List<String> typesList = new ArrayList<String>(
						termList.size());
				for (final String term : termList)
					typesList.add(cluster.getTermType(term));
				fieldValues = typesList;
			} else if (fieldName.equals("nbOcc"))
			{
				final List<String> nbOccList = new ArrayList<String>(
						termList.size());
				for (final String term : termList)
					nbOccList.add(Integer.toString(cluster.getTermNbOcc(term)));
				fieldValues = nbOccList;
			} else if (fieldName.equals("ilinksrcterm"))
				fieldValues = cluster.getInternalLinkSourceTerms();
			else if (fieldName.equals("ilinktrgterm"))
				fieldValues = cluster.getInternalLinkTargetTerms();
			else if (fieldName.equals("ilinkvalue"))
				fieldValues = cluster.getInternalLinkValues();
			else if (fieldName.equals("elinktrgclustername"))
				fieldValues = cluster.getExternalLinkTargetClusterNames();
			else if (fieldName.equals("elinkvalue"))
				fieldValues = cluster.getExternalLinkValues();
			else if (fieldName.equals("elinktrgterm"))
				fieldValues = cluster.getExternalLinkTargetTerms();
			else if (fieldName.equals("elinksrcterm"))
				fieldValues = cluster.getExternalLinkSourceTerms();
			
			if (fieldValues == null)
			{
				int i=1;
			}
			// the list analyzer supplies the tokens for this field
			listAnalyzer.setValues(fieldValues);
			// The field text is left empty because the tokens come from the values set on the
			// analyzer. Those values live on the shared analyzer, so each built document must be
			// added before the next makeDoc call.
			doc.add(new Field(fieldName, "", listFieldType));
		}
		return doc;
	}

	@Override
	public void write(final ClusterInfo cluster) throws StorageException
	{
		final Document doc = makeDoc(cluster);
		try
		{
			writer.addDocument(doc);
			// Committing after every document makes each write durable on its own, at the cost of
			// one commit per cluster.
			writer.commit();
			
		} catch (final IOException e)
		{
			throw new StorageException("Unable to write:" + e);
		}
	}

	@Override
	public void updateById(final String clusterId, final ClusterInfo cluster) throws StorageException
	{
		final Document doc = makeDoc(cluster);
		try
		{
			// Deletes all documents whose id equals clusterId exactly, then adds the new one; if
			// none match, this acts as a plain add.
			writer.updateDocument(new Term("id", clusterId), doc);
			writer.commit();
			
		} catch (final IOException e)
		{
			throw new StorageException("Unable to write:" + e);
		}
	}

	@Override
	public void delete(final String clusterName) throws StorageException
	{
		try
		{
			// Removes every cluster with this exact name, not just the first one.
			writer.deleteDocuments(new Term[] { new Term("name", clusterName) });
			writer.commit();
			
		} catch (final IOException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public void deleteById(final String clusterId) throws StorageException
	{
		try
		{
			writer.deleteDocuments(new Term[] { new Term("id", clusterId) });
			writer.commit();
			
		} catch (final IOException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public void deleteAll() throws StorageException
	{
		try
		{
			// Clears the index but keeps the writer open for further writes.
			writer.deleteAll();
			writer.commit();
		} catch (final IOException e)
		{
			throw new StorageException(e);
		}
	}

}
