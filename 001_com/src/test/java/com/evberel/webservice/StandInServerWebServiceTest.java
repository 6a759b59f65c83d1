package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.jdom2.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The answers of the stand-in server whose handling the client's code rests on, taken through the
 * project's own WebService.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerWebServiceTest
{
    private StandInServer server;
    private WebService webService;

    @Before
    public void startServer() throws Exception
    {
        server = new StandInServer();
        server.start(0);
        webService = new WebService(server.url() + "WorkstepController.", 10000, false);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    @Test
    public void pageImageOfAWorkstepDecodesAtTheAskedResolution() throws Exception
    {
        PDDocument document = new PDDocument();
        document.addPage(new PDPage(new PDRectangle(200, 100)));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        document.save(pdf);
        document.close();
        String workstepId = server.addDocument("contract.pdf", pdf.toByteArray(), null);

        Element config = new Element("ImageConvertConfiguration");
        config.addContent(new Element("ImageQuality").addContent(new Element("Dpi").setText("144")));
        WorkstepControllerResult pages = WorkstepControllerResult.FromXmlString(
            webService.GetWorkstepDocumentImages_v2(workstepId, config, null));
        String fileId = pages.mOkInfo.getChild("DocumentImages").getChild("PageImage").getChildTextTrim("DocumentId");

        WorkstepControllerResult file = WorkstepControllerResult.FromXmlString(webService.GetFileWithId_v2(fileId, null));
        byte[] png = FileContainer.FromXmlElement(file.mOkInfo.getChild(FileContainer.XmlName)).getSourceFileContent();
        Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);

        assertNotNull(page);
        assertEquals(400, page.getWidth());
        assertEquals(200, page.getHeight());
    }

    @Test
    public void unknownWorkstepIsAFailedResultWithItsError() throws Exception
    {
        WorkstepControllerResult result = WorkstepControllerResult.FromXmlString(
            webService.GetWorkstepInformation_v2("no-such-workstep-id", null));

        assertEquals(BaseResult.failed, result.mBaseResult);
        assertNull(result.mOkInfo);
        assertEquals("WorkstepNotFound", result.mErrorInfo.ErrorID);
    }

    @Test
    public void licenceCallsAreRefused() throws Exception
    {
        WorkstepControllerResult update = WorkstepControllerResult.FromXmlString(webService.UpdateLicenseActiveState_v1(
            "<UpdateLicenseActiveStateConfiguration><ActiveState>1</ActiveState></UpdateLicenseActiveStateConfiguration>", null));
        WorkstepControllerResult details = WorkstepControllerResult.FromXmlString(webService.GetLincenseDetailsForUser("user@example.com", null));

        assertEquals(BaseResult.failed, update.mBaseResult);
        assertEquals("LicenseRefused", update.mErrorInfo.ErrorID);
        assertEquals(BaseResult.failed, details.mBaseResult);
        assertEquals("LicenseRefused", details.mErrorInfo.ErrorID);
    }
}
