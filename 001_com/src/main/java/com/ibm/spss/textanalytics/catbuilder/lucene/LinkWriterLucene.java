/*
 * Stores term links in a Lucene index under a subdirectory of the storage path, one document per
 * link. A caller first opens the writer with open, which replaces existing content, or with
 * openForAppend. It then adds links through the write overloads, which all lead to the
 * seven-argument write, and removes them with delete or deleteAll. The IndexWriter field is the
 * shared state: it is null until open and again after close. Every write, delete and commit call
 * needs it open, while deleting the directory itself needs it closed.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A lucene based implementation to store a set of links in an area on the local disk 
 *
 */

public class LinkWriterLucene extends StorageManagerLucene implements LinkWriter
    {
	/**
	 * Records document adds that fail inside write.
	 */
	private static final Logger log = LogManager.getLogger(LinkWriterLucene.class.getName());

    /**
     * Created in open for the writer config; the link fields are StringFields, which are indexed
     * as one untokenized term each, so this analyzer does not split them.
     */
    private Analyzer analyzer;
    /**
     * Null until open and reset to null by close; delete() checks it to decide whether the
     * directory may be removed.
     */
    private IndexWriter writer = null;
    /**
     * Name of the subdirectory under the storage path that holds the index; the two-argument
     * constructor replaces it.
     */
    private String dirname = "link";
  
    /**
     * Delete all links
     */
    @Override
    public void deleteAll() throws StorageException
    {
        // Removes every document and commits at once, so the emptied store is durable without a
        // later commit; needs an open writer.
        try
        {
            writer.deleteAll();
            writer.commit();
        }
        catch(IOException e)
        {
            throw new StorageException(e);
        }
    }

    
    /**
     * Construct the linkStore in the specified directory
     */
    
    public LinkWriterLucene(String storagePath) throws StorageException
    {
        setStoragePath(storagePath);
    }
    
    /**
     * Lets several link stores share one storage path, each in its own subdirectory.
     */
    public LinkWriterLucene(String storagePath,String dirname) throws StorageException
    {
        setStoragePath(storagePath);
        this.dirname = dirname;
    }

    /*
     * Get a handle to the store.
     */
      
    public void open(boolean append) throws StorageException
    {
        try
        {
            // The index lives in storagePath/dirname, for example storagePath/link with the
            // default name.
            Path dirPath = Paths.get(getStoragePath(),dirname);
            Directory dir = FSDirectory.open(dirPath);
            analyzer = new StandardAnalyzer();
            IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
            // CREATE discards any existing index in the directory, while CREATE_OR_APPEND keeps
            // its documents and adds to them.
            iwc.setOpenMode(append ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE);
            LogByteSizeMergePolicy mp = new LogByteSizeMergePolicy();
            iwc.setMergePolicy(mp);
            // Opening an IndexWriter takes the directory's write lock, so only one writer per
            // directory can be open at a time.
            writer = new IndexWriter(dir, iwc);
        }
        catch(IOException e)
        {
            throw new StorageException("Storage exception: " + e);
        }
    }
 
    
    /*
     * Open the store, replacing any existing content.
     */
    
    @Override
    public void open() throws StorageException
    {
        open(false);
    }
    
    @Override
    public void commit() throws StorageException
    {
        
        try
        {
            // Makes adds and deletes since the last commit durable and visible to readers opened
            // afterwards.
            writer.commit();
        }
        catch(IOException e)
        {
            throw new StorageException("Storage exception: " + e);
        }
        
    }
    
    /*
     * Open in append mode
     */
    
    @Override
    public void openForAppend() throws StorageException
    {
        open(true);
    }
    
    /**
     * Close store.
     */
    
    @Override
    public void close() throws StorageException
    {
        // A second close does nothing because writer is reset to null; if close throws, the field
        // stays set.
        if(writer != null)
        {
            try
            {    
                writer.close();
                writer = null;
            }
            catch(IOException e)
            {
                throw new StorageException("Unable to close store:" + e);
            }
        }
    }
    
    
    /**
     * Delete store.
     */
    
    public void delete() throws IOException
    {
        // Files are removed only when no writer is open and the store is on disk; otherwise the
        // call does nothing.
        if(writer == null)
        {
            if(!isStorageInMemoryMode())
                FileUtils.deletePath(getStoragePath() + File.separatorChar + dirname,true);
        }
    }
    
    
    /**
     * Add a link item to the indexer
     */
    @Override
    public void write(LinkInfo link) throws StorageException
    {
        // Unpacks the LinkInfo into the full seven-argument form.
        write(link.getSourceTerm(),link.getSourceType(),link.getLinkType(),link.getiValue(),link.getNbLinks(),link.getTargetTerm(),link.getTargetType());
    }
    
    @Override
    public void write(String srcTerm,String srcType,LinkType linkType, int linkValue,int nbLinks,String trgTerm, String trgType) throws StorageException
    {
        // Each field is a stored StringField, so lookups and deletes must match the exact string;
        // the two integers are stored as decimal text, for example linkValue 90 becomes "90".
        Document doc = new Document();
        doc.add(new StringField("src", srcTerm, Field.Store.YES));
        doc.add(new StringField("srctype", srcType, Field.Store.YES));
        doc.add(new StringField("lt", linkType.name(), Field.Store.YES));
        doc.add(new StringField("lv", Integer.toString(linkValue), Field.Store.YES));
        doc.add(new StringField("nbl", Integer.toString(nbLinks), Field.Store.YES));
        doc.add(new StringField("trg", trgTerm, Field.Store.YES));
        doc.add(new StringField("trgtype", trgType, Field.Store.YES));
        
    	// A failed add is logged with its two terms and the method returns normally, so the caller
    	// receives no StorageException for it.
    	try {
    		writer.addDocument(doc);
    	}
    	catch(Exception e) {
    		log.error("addDocument failed: srcTerm: " + srcTerm + " trgTerm: " + trgTerm + " error: " + e.getMessage());
    	}
    }
        
    @Override
    public void delete(String srcTerm, LinkType linkType,String trgTerm) throws StorageException
    {
        // All three MUST clauses have to match, so only links with this exact source, target and
        // link type are removed; source and target types are not checked, and the removal becomes
        // durable at the next commit.
        BooleanQuery.Builder q = new BooleanQuery.Builder();
        q.add(new TermQuery(new Term("src", srcTerm)),BooleanClause.Occur.MUST);
        q.add(new TermQuery(new Term("trg", trgTerm)),BooleanClause.Occur.MUST);
        q.add(new TermQuery(new Term("lt", linkType.name())),BooleanClause.Occur.MUST);
        
        try
        {
            writer.deleteDocuments(q.build());
        }
        catch(IOException e)
        {
            throw new StorageException("Unable to delete:" + e);
        }
    }
    

    @Override
    public void write(String srcTerm,String srcType,LinkType linkType,String trgTerm, String trgType) throws StorageException 
    {
        // Defaults: link value 90 and support count -1.
        write(srcTerm, srcType, linkType, 90, -1, trgTerm, trgType); 
    }

    @Override
    public void write(String srcTerm,LinkType linkType, int linkValue,int nbLinks,String trgTerm) throws StorageException 
    {
        // Source and target types are stored as empty strings.
        write(srcTerm, "", linkType, linkValue, nbLinks, trgTerm, ""); 
    }
    
    @Override
    public void write(String srcTerm,LinkType linkType, int linkValue, String trgTerm) throws StorageException 
    {
        // Support count defaults to -1.
        write(srcTerm, linkType, linkValue, -1, trgTerm); 
    }
    
 
	   /*
     * Test writing and reading some links
     */
    
    private static void test_StoreSomeLinks()
    {
        String storeFile = "C:/temp/linkstore";
        
        try
        {
            LinkWriter lw = new LinkWriterLucene(storeFile);
            lw.open();
            long start = System.currentTimeMillis();
            int linkCnt = 0;
            LinkType spe = LinkType.HAS_SPE;
            LinkType cooc = LinkType.HAS_COOC;
            int iValue = 100;
            
            // Writes 1000 × 500 = 500,000 links, HAS_SPE for even target indices and HAS_COOC for
            // odd ones.
            for(int i = 0;i < 1000;++i)
            {
                String srcTerm = "src" + i;
                for(int j = 0;j < 500;++j)
                {
                    String trgTerm = "trg" + j;
                    if(j%2 == 0)
                        lw.write(srcTerm,spe,iValue,trgTerm);
                    else
                        lw.write(srcTerm,cooc,iValue,trgTerm);
                    ++linkCnt;
                }
            }
                   
            long end = System.currentTimeMillis();
            // The elapsed milliseconds are divided with integer arithmetic, so the time is
            // reported in whole seconds.
            System.out.println("Stored "+ linkCnt + " links in " + ((end - start)/1000) + " secs");
            lw.close();
            
            LinkReader lr = new LinkReaderLucene(storeFile);
            lr.open();
            start = System.currentTimeMillis();
            
            int linkFound = 0;
            for(int i = 1000;i >= 0; i-- )
            {
                String s = "src" + i;
            }
            
            lr.close();
            System.out.println("Lookup " + linkFound + " links in " + (System.currentTimeMillis() - start) + " msecs");
        }
        
        catch(StorageException e)
        {
            e.printStackTrace();
        }

    }
    
    
    /**
     * Runs the store timing test.
     */
    public static void main(String[] args) {
        test_StoreSomeLinks();
    }

    
}
